package com.ralnoro.solutions.casemgmt.web.search;

import com.ralnoro.solutions.casemgmt.domain.FieldDefinition;
import com.ralnoro.solutions.casemgmt.domain.FieldType;
import com.ralnoro.solutions.casemgmt.domain.SearchField;
import com.ralnoro.solutions.casemgmt.search.BasicSearchFilter;
import com.ralnoro.solutions.casemgmt.search.SearchFilterType;
import com.ralnoro.solutions.casemgmt.search.SimpleSearchFilter;
import com.ralnoro.solutions.cpb.web.datagrid.GridSortInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a search page searches with: its criteria (one filter per criteria field), the result columns
 * and the sort of the results.
 */
public class SearchContext {

	private final List<SearchField> criteriaFields;
	private final List<SearchField> resultFields;
	private final GridSortInfo defaultSortInfo;
	/**
	 * A linked map, so the filters keep the criteria order.
	 */
	private final Map<FieldDefinition, SimpleSearchFilter> criteriaFilterMap = new LinkedHashMap<FieldDefinition, SimpleSearchFilter>();
	private GridSortInfo sortInfo;

	public SearchContext(List<SearchField> criteriaFields, List<SearchField> resultFields, GridSortInfo defaultSortInfo) {
		this.criteriaFields = criteriaFields;
		this.resultFields = resultFields;
		this.defaultSortInfo = defaultSortInfo;
		// Filled at once, so every editable criterion has a filter before the request sets any.
		reset();
	}

	/**
	 * Empties every criterion and goes back to the default sort. A read-only criterion (a special
	 * filter such as TEMP.UNASSIGNED_INCIDENT_FLG) has a filter only once the request gives it.
	 */
	public void reset() {
		criteriaFilterMap.clear();
		for (SearchField field : criteriaFields) {
			// Read-only fields get no filter here, so getCriteriaFilter returns null for them.
			if (field.isReadOnly()) {
				continue;
			}
			FieldDefinition def = field.getFieldDefinition();
			// Ref-table fields match exactly, text fields use the default string type, and all
			// other types match by range.
			SearchFilterType type = field.getRefTableName() != null ? SearchFilterType.EQUAL
					: def.getFieldType() == FieldType.VARCHAR || def.getFieldType() == FieldType.LNGVARCHAR
							? BasicSearchFilter.DEFAULT_STRING_SEARCH_TYPE : SearchFilterType.FROM_TO;
			criteriaFilterMap.put(def, new WebSearchFilter(def, type, true));
		}
		// The sort falls back to the one given at construction, which may be null.
		sortInfo = defaultSortInfo;
	}

	public List<SearchField> getCriteriaFields() {
		return criteriaFields;
	}

	public Map<FieldDefinition, SimpleSearchFilter> getCriteriaFilterMap() {
		return criteriaFilterMap;
	}

	public SimpleSearchFilter getCriteriaFilter(FieldDefinition field) {
		return criteriaFilterMap.get(field);
	}

	public void setCriteriaFilter(FieldDefinition field, SimpleSearchFilter filter) {
		criteriaFilterMap.put(field, filter);
	}

	/** The criteria the user gave a value. */
	public List<WebSearchFilter> getAllSearchFilters() {
		List<WebSearchFilter> filters = new ArrayList<WebSearchFilter>();
		for (SimpleSearchFilter filter : criteriaFilterMap.values()) {
			// Only active WebSearchFilter instances count; filters of other classes put in by
			// setCriteriaFilter are left out.
			if (filter instanceof WebSearchFilter && filter.isActive()) {
				filters.add((WebSearchFilter) filter);
			}
		}
		return filters;
	}

	public List<SearchField> getResultFields() {
		return resultFields;
	}

	public GridSortInfo getSortInfo() {
		return sortInfo;
	}

	public void updateSortInfo(GridSortInfo sortInfo) {
		this.sortInfo = sortInfo;
	}
}
