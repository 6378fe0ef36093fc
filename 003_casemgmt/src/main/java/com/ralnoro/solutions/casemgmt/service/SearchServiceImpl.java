/*
 * Finds derived fields by comparing each searched type's view with its live table in
 * information_schema. It also routes ordered and reordered key searches to the matching SearchDao
 * method. Both search paths first turn the sort columns into reference table names aligned with
 * the sort order, and the DAO receives these with the filters or keys. Incident search columns are
 * built in code, and the auto-search switch is read from metadata.
 */
package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.solutions.casemgmt.dao.SearchDao;
import com.ralnoro.solutions.casemgmt.dao.util.DBField;
import com.ralnoro.solutions.casemgmt.dao.util.ReferenceTableName;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.domain.FieldDefinition;
import com.ralnoro.solutions.casemgmt.domain.SearchField;
import com.ralnoro.solutions.casemgmt.search.SimpleSearchFilter;
import com.ralnoro.solutions.cpb.web.datagrid.ColumnSortInfo;
import com.ralnoro.solutions.casemgmt.util.MetadataProperty;
import com.ralnoro.solutions.cpb.web.datagrid.GridSortInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The derived fields are the columns of each entity's &lt;NAME&gt;_VIEW that its live table lacks.
 */
public class SearchServiceImpl implements SearchService {

	/**
	 * These are the types whose views are scanned. The search switches name the first four and
	 * send any other type to the e-file methods.
	 */
	private static final EntityType[] SEARCHED_TYPES = { EntityType.CASE, EntityType.INCIDENT, EntityType.PARTY,
			EntityType.RR, EntityType.EFILE };

	private final JdbcTemplate jdbcTemplate;

	/**
	 * Filled on the first call and kept for the life of this instance. The synchronized getter
	 * guards the fill.
	 */
	private List<FieldDefinition> derivedFieldDefinitions;

	public SearchServiceImpl(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	@Override
	public synchronized List<FieldDefinition> getDerivedFieldDefinitions() {
		if (derivedFieldDefinitions == null) {
			// Schema, view and table names are lowercased before they are compared in
			// information_schema. Column names are uppercased again for the field lookup.
			String schema = ServiceLocator.getMetadataRepositoryService().getDatabaseSchema().toLowerCase();
			List<FieldDefinition> fields = new ArrayList<FieldDefinition>();
			for (EntityType type : SEARCHED_TYPES) {
				// Returns the view's columns that the live table lacks, in view column order. For
				// example, view columns A, B, C over a live table with A and B yield C.
				for (String column : jdbcTemplate.queryForList("select v.column_name from information_schema.columns v "
						+ "where v.table_schema = ? and v.table_name = ? and not exists (select 1 from "
						+ "information_schema.columns l where l.table_schema = v.table_schema and l.table_name = ? "
						+ "and l.column_name = v.column_name) order by v.ordinal_position", String.class, schema,
						(type.getDefaultTableName() + "_VIEW").toLowerCase(), type.getLiveTableName().toLowerCase())) {
					// Each derived column maps to the type's static field definition, keyed by
					// default table name and column name.
					fields.add(type.getService().getStaticFieldDefinitionMap()
							.get(new FieldDefinition(type.getDefaultTableName(), column.toUpperCase())));
				}
			}
			// The cache is assigned only after every type has been read, so a failing query leaves
			// it unset and the next call tries again.
			derivedFieldDefinitions = fields;
		}
		return derivedFieldDefinitions;
	}

	@Override
	public List<Long> getOrderedKeys(EntityType type, List<? extends SimpleSearchFilter> filters,
			List<SearchField> resultFields, GridSortInfo sortInfo) {
		// The DAO is looked up by bean name on every call.
		SearchDao dao = (SearchDao) ServiceLocator.getService("searchDao");
		List<String> refTables = getSortRefTableNames(resultFields, sortInfo);
		switch (type) {
			case CASE:
				return dao.getOrderedCaseKeys(filters, sortInfo, refTables);
			case INCIDENT:
				return dao.getOrderedIncidentKeys(filters, sortInfo, refTables);
			case PARTY:
				return dao.getOrderedPartyKeys(filters, sortInfo, refTables);
			case RR:
				return dao.getOrderedReportKeys(filters, sortInfo, refTables);
			default:
				return dao.getOrderedEFileKeys(filters, sortInfo, refTables);
		}
	}

	@Override
	public List<Long> getReorderedKeys(EntityType type, List<Long> keys, List<SearchField> resultFields,
			GridSortInfo sortInfo) {
		SearchDao dao = (SearchDao) ServiceLocator.getService("searchDao");
		List<String> refTables = getSortRefTableNames(resultFields, sortInfo);
		switch (type) {
			case CASE:
				return dao.getReorderedCaseKeys(keys, sortInfo, refTables);
			case INCIDENT:
				return dao.getReorderedIncidentKeys(keys, sortInfo, refTables);
			case PARTY:
				return dao.getReorderedPartyKeys(keys, sortInfo, refTables);
			case RR:
				return dao.getReorderedReportKeys(keys, sortInfo, refTables);
			default:
				return dao.getReorderedEFileKeys(keys, sortInfo, refTables);
		}
	}

	/** The reference table of each sort column's result field (null where it has none), in sort order. */
	private static List<String> getSortRefTableNames(List<SearchField> resultFields, GridSortInfo sortInfo) {
		List<String> names = new ArrayList<String>();
		if (sortInfo != null) {
			// The result has one entry per sort column, by position. If several result fields
			// share the name, the last one wins. Sorting by X then Y, where only X has table RT_A,
			// gives [RT_A, null]. No sort info gives an empty list.
			for (ColumnSortInfo column : sortInfo) {
				String name = null;
				for (SearchField field : resultFields) {
					if (field.getFieldName().equals(column.getColumnId())) {
						name = field.getRefTableName();
					}
				}
				names.add(name);
			}
		}
		return names;
	}

	/** The incident's id, source system, type and investigator. */
	@Override
	public List<SearchField> getIncidentSearchFilterColumns() {
		// The filter criteria are the same four fields as the result columns.
		return getIncidentSearchResultColumns();
	}

	@Override
	public List<SearchField> getIncidentSearchResultColumns() {
		// A new fixed-size list is built on each call. Positions 1 to 4 number the columns, and
		// the two code fields carry the reference table that getSortRefTableNames reads for
		// sorting.
		return Arrays.asList(new SearchField(1, DBField.INCIDENT_INCIDENT_ID),
				new SearchField(2, DBField.INCIDENT_SOURCE_SYSTEM_CD, ReferenceTableName.RT_SOURCE_SYSTEM.name()),
				new SearchField(3, DBField.INCIDENT_INCIDENT_TYPE_CD, ReferenceTableName.RT_INCIDENT_TYPE.name()),
				new SearchField(4, DBField.INCIDENT_INVESTIGATOR_USER_ID));
	}

	@Override
	public boolean getSearchIncidentsAutomatically() {
		// true is passed as the default, so incident searches run on opening unless the metadata
		// property says otherwise.
		return ServiceLocator.getMetadataRepositoryService().getBooleanProperty(MetadataProperty.INCIDENT_AUTO_SEARCH.getKey(), true);
	}
}
