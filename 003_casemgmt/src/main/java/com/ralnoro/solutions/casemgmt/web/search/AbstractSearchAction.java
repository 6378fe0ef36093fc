package com.ralnoro.solutions.casemgmt.web.search;

import com.ralnoro.fsd.shared.web.util.PageIncludes;
import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.FieldType;
import com.ralnoro.solutions.casemgmt.domain.SearchField;
import com.ralnoro.solutions.casemgmt.search.SearchFilterType;
import com.ralnoro.solutions.casemgmt.search.SimpleSearchFilter;
import com.ralnoro.solutions.casemgmt.service.SearchService;
import com.ralnoro.solutions.casemgmt.util.Capability;
import com.ralnoro.solutions.casemgmt.web.action.AbstractAction;
import com.ralnoro.solutions.casemgmt.web.util.WebUtil;
import com.ralnoro.solutions.casemgmt.web.util.WindowLayout;
import com.ralnoro.solutions.cpb.web.datagrid.GridSortInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * A search page's action. Without a command (or with command=search) it shows the criteria of the
 * request and, when searching (always with command=search, else as {@link #resetPerformSearch} says),
 * the first page of the results; the subclass gives the columns, the sort, the capability, the
 * search model and the view. A subclass that overrides execute uses only its constant and
 * {@link #setCriteria}.
 *
 * @param <F> the form of the action
 * @param <M> the model of the action
 */
public abstract class AbstractSearchAction<F extends ActionForm, M> extends AbstractAction<F, M> {

	/** Request attribute: the name of the form of the search criteria. */
	public static final String ATTRIBUTE_FORM_NAME = "searchFormName";

	/** The search configuration. */
	protected SearchService searchService;

	public void setSearchService(SearchService searchService) {
		this.searchService = searchService;
	}

	@Override
	protected ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// With no command, the page searches only if resetPerformSearch turns searching on.
		return show(mapping, request, response, false);
	}

	public ActionForward search(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		return show(mapping, request, response, true);
	}

	private ActionForward show(ActionMapping mapping, HttpServletRequest request, HttpServletResponse response,
			boolean search) throws Exception {
		// A null capability skips the access check. Otherwise a non-null forward means access is
		// refused, and it is returned at once.
		ActionForward noAccess = getSearchCapability() == null ? null
				: WebUtil.capabilityCheckWithForward(getSearchCapability(), request, WindowLayout.getWindowLayout(request));
		if (noAccess != null) {
			return noAccess;
		}
		// Criteria columns come first, then filter columns whose qualified name is not yet among
		// them. The names are rebuilt on each pass, so a filter column listed twice is still added
		// once.
		List<SearchField> criteria = new ArrayList<SearchField>(getSearchCriteriaColumns());
		for (SearchField field : getSearchFilterColumns()) {
			if (!criteriaNames(criteria).contains(field.getFieldDefinition().getQualifiedFieldName())) {
				criteria.add(field);
			}
		}
		SearchContext context = new SearchContext(criteria, getSearchResultColumns(), getDefaultSortInfo());
		// The request's values fill the criteria before the model is built on the context.
		setCriteria(context, request);
		SearchForm searchForm = new SearchForm();
		resetPerformSearch(searchForm);
		// command=search always searches; otherwise the subclass's resetPerformSearch decides.
		searchForm.setPerformSearch(search || searchForm.isPerformSearch());
		SearchModel<? extends BaseEntity> searchModel = createSearchModel(context, searchForm, request);
		searchForm.setSearchModel(searchModel);
		// Any error message already in the request stops the search, so the model is not searched.
		if (searchForm.isPerformSearch() && getCPBMessages(request).getErrorCount() == 0) {
			searchModel.performSearch();
			// The range is zero-based and inclusive: a page size of 20 shows rows 0 to 19.
			searchModel.setRange(0, searchModel.getPageSize() - 1);
		}
		List<String> headers = new ArrayList<String>();
		// Column numbers start at 1.
		for (int i = 1; i <= searchModel.getDataColumnCount(); i++) {
			headers.add(searchModel.getColumnName(i));
		}
		request.setAttribute("searchModel", searchModel);
		request.setAttribute("headers", headers);
		request.setAttribute("rows", searchModel.buildDisplayData(request));
		storeRequestAttributes(request, response, searchForm);
		setupMenus(request);
		addPageIncludes(PageIncludes.getPageIncludes(request));
		return getActionForward(mapping, request);
	}

	private static List<String> criteriaNames(List<SearchField> fields) {
		List<String> names = new ArrayList<String>();
		for (SearchField field : fields) {
			names.add(field.getFieldDefinition().getQualifiedFieldName());
		}
		return names;
	}

	/** Each criterion from its request parameters: the value (a number range from value and value.TO), and the text match type. */
	protected static void setCriteria(SearchContext context, HttpServletRequest request) {
		for (SearchField field : context.getCriteriaFields()) {
			String name = field.getFieldDefinition().getQualifiedFieldName();
			SimpleSearchFilter filter = context.getCriteriaFilter(field.getFieldDefinition());
			// A field with no filter (a read-only criterion) counts as EQUAL, so it never takes
			// the range branch.
			SearchFilterType filterType = filter == null ? SearchFilterType.EQUAL : filter.getType();
			String value = StringUtils.trimToNull(request.getParameter(name));
			FieldType type = field.getFieldDefinition().getFieldType();
			// A numeric range updates the reset filter in place with [from, to]; value=5 with a
			// blank value.TO gives [5.0, null]. BIGINT bounds are parsed as Double too, and a
			// bound that is not a number throws NumberFormatException.
			if (filterType == SearchFilterType.FROM_TO && (type == FieldType.BIGINT || type == FieldType.DOUBLE)) {
				String to = StringUtils.trimToNull(request.getParameter(name + ".TO"));
				// When both bounds are blank, the filter stays as reset left it.
				if (value != null || to != null) {
					filter.setValues(new ArrayList<Object>(Arrays.asList(value == null ? null : Double.valueOf(value), to == null ? null : Double.valueOf(to))));
				}
			} else if (value != null) {
				// value.TYPE must be a SearchFilterType constant name, or valueOf throws. Without
				// it, the reset filter's type is kept.
				String matchType = request.getParameter(name + ".TYPE");
				WebSearchFilter criterion = new WebSearchFilter(field.getFieldDefinition(),
						matchType == null ? filterType : SearchFilterType.valueOf(matchType), true);
				criterion.setValues(new ArrayList<Object>(Arrays.asList((Object) value)));
				// This replaces the reset filter; a blank value keeps the reset one.
				context.setCriteriaFilter(field.getFieldDefinition(), criterion);
			}
		}
	}

	@Override
	protected M createModel(ActionMapping mapping, F form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// Search actions keep no action model; the search model goes into the request instead.
		return null;
	}

	@Override
	protected M getModelFromRequest(HttpServletRequest request) {
		return null;
	}

	/** Puts into the request what the view shows beside the results. */
	protected void storeRequestAttributes(HttpServletRequest request, HttpServletResponse response, SearchForm searchForm) {
	}

	protected GridSortInfo getDefaultSortInfo() {
		return null;
	}

	/** @return the capability the search needs, or null */
	protected Capability getSearchCapability() {
		return null;
	}

	protected List<SearchField> getSearchCriteriaColumns() {
		return new ArrayList<SearchField>();
	}

	/** @return criteria of the search configuration, added after the criteria columns they don't repeat */
	protected List<SearchField> getSearchFilterColumns() {
		return new ArrayList<SearchField>();
	}

	protected List<SearchField> getSearchResultColumns() {
		return new ArrayList<SearchField>();
	}

	protected ActionForward getActionForward(ActionMapping mapping, HttpServletRequest request) {
		return WindowLayout.getWindowLayout(request).forwardToLayout(mapping, request);
	}

	protected void setupMenus(HttpServletRequest request) {
	}

	/** @return the search model over the context, which the form's criteria filled */
	protected SearchModel<? extends BaseEntity> createSearchModel(SearchContext context, SearchForm searchForm,
			HttpServletRequest request) {
		// show uses the result without a null check, so a subclass relying on show must return a
		// model.
		return null;
	}

	protected void addPageIncludes(PageIncludes pageIncludes) {
	}

	/** Sets whether the page searches when shown without command=search. */
	protected void resetPerformSearch(SearchForm searchForm) {
	}
}
