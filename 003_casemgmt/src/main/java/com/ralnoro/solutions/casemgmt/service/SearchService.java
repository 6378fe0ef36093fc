package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.domain.FieldDefinition;
import com.ralnoro.solutions.casemgmt.domain.SearchField;
import com.ralnoro.solutions.casemgmt.search.SimpleSearchFilter;
import com.ralnoro.solutions.cpb.web.datagrid.GridSortInfo;

import java.util.List;

/**
 * The search configuration.
 */
public interface SearchService {

	/**
	 * @return the fields that are not columns of an entity's live table but computed in its
	 *         &lt;NAME&gt;_VIEW
	 */
	List<FieldDefinition> getDerivedFieldDefinitions();

	/**
	 * @return the keys of the entities of the type that pass the active filters and that the user may
	 *         see, in the order of the sort (its columns are result field names)
	 */
	List<Long> getOrderedKeys(EntityType type, List<? extends SimpleSearchFilter> filters, List<SearchField> resultFields,
			GridSortInfo sortInfo);

	/**
	 * @return the keys given, in the order of the sort, those the user may no longer see left out
	 */
	List<Long> getReorderedKeys(EntityType type, List<Long> keys, List<SearchField> resultFields, GridSortInfo sortInfo);

	/** @return the criteria that incident searches offer */
	List<SearchField> getIncidentSearchFilterColumns();

	/** @return the result columns of incident searches */
	List<SearchField> getIncidentSearchResultColumns();

	/** @return whether incident search pages search as soon as they open */
	boolean getSearchIncidentsAutomatically();
}
