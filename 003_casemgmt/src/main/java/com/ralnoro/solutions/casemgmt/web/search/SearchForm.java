package com.ralnoro.solutions.casemgmt.web.search;

/**
 * What a search page's request searches: its search model, and whether it runs the search.
 */
public class SearchForm {

	private SearchModel<?> searchModel;
	/**
	 * False until set; show sets it from command=search or from resetPerformSearch.
	 */
	private boolean performSearch;

	public SearchModel<?> getSearchModel() {
		return searchModel;
	}

	public void setSearchModel(SearchModel<?> searchModel) {
		this.searchModel = searchModel;
	}

	public boolean isPerformSearch() {
		return performSearch;
	}

	public void setPerformSearch(boolean performSearch) {
		this.performSearch = performSearch;
	}
}
