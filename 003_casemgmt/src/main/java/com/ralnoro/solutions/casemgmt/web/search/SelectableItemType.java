package com.ralnoro.solutions.casemgmt.web.search;

import com.ralnoro.solutions.casemgmt.i18n.AppProperties;

/**
 * What the rows of a search that selects items are: the incidents to add to a case.
 */
public enum SelectableItemType {
	/**
	 * true lets the selection column pick several incidents at once.
	 */
	CASE_INCIDENTS(true);

	private final boolean selectMultiple;

	SelectableItemType(boolean selectMultiple) {
		this.selectMultiple = selectMultiple;
	}

	public boolean isSelectMultiple() {
		return selectMultiple;
	}

	public String getName() {
		return name();
	}

	/** The title of the selection column. */
	public String getTitle() {
		// The key is built from the constant name, e.g.
		// selectableItemType.CASE_INCIDENTS.title.txt.
		return AppProperties.getProperty("selectableItemType." + name() + ".title.txt");
	}
}
