/*
 * Builds SQL text from search filters and sort settings, then runs mapped queries that return the
 * primary keys of cases, incidents, parties, reports or e-files, or a count of them. There are two
 * paths. The list path (getKeys, getKeyCountImpl) AND-s the conditions from a flat list of
 * SimpleSearchFilter through getDynamicJoinClause and getDynamicWhereClause. The tree path
 * (getEntityKeysImpl) nests AND/OR groups of a SearchFilter tree through getJoinClause and
 * getWhereClause. Both paths put join, where and order-by text into a parameter map, beside the
 * schema, main table and key column that the mapped statement reads. SearchDaoContext resolves
 * each field, telling whether it is a column of the entity table, a user-defined value kept in a
 * per-type UDF table, or a field of a related entity; appendSecurityCheck adds a per-user group
 * condition to the where text.
 */
package com.ralnoro.solutions.casemgmt.dao;

import com.ralnoro.solutions.casemgmt.dao.util.DBField;
import com.ralnoro.solutions.casemgmt.dao.util.DBProduct;
import com.ralnoro.solutions.casemgmt.dao.util.DBUtil;
import com.ralnoro.solutions.casemgmt.dao.util.LimitQueryContext;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.domain.FieldDefinition;
import com.ralnoro.solutions.casemgmt.domain.FieldType;
import com.ralnoro.solutions.casemgmt.exception.InvalidSearchFilterException;
import com.ralnoro.solutions.casemgmt.search.BasicSearchFilter;
import com.ralnoro.solutions.casemgmt.search.CompositeSearchFilter;
import com.ralnoro.solutions.casemgmt.search.KeyListSearchFilter;
import com.ralnoro.solutions.casemgmt.search.SearchFilter;
import com.ralnoro.solutions.casemgmt.search.SearchFilterType;
import com.ralnoro.solutions.casemgmt.search.SearchOperatorType;
import com.ralnoro.solutions.casemgmt.search.SimpleSearchFilter;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.util.CaseManagementRequest;
import com.ralnoro.solutions.casemgmt.util.SecurityUtil;
import com.ralnoro.solutions.cpb.web.datagrid.ColumnSortInfo;
import com.ralnoro.solutions.cpb.web.datagrid.GridSortInfo;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * getSqlMapClient, getStatementId, getDatabaseProduct and logger are used here without being
 * declared, so they come from BaseDao or its ancestors; the DBProduct they return supplies every
 * vendor-specific literal, date and paging form.
 */
public class SearchDao extends BaseDao {

	/**
	 * Two separate log categories let query timing and generated SQL be switched on independently;
	 * both are written only at debug level.
	 */
	private static final Logger PERF_LOGGER = Logger.getLogger("com.ralnoro.solutions.casemgmt.dao.search.performance");
	private static final Logger QUERY_LOGGER = Logger.getLogger("com.ralnoro.solutions.casemgmt.dao.search.query");

	/**
	 * These names pick the mapped statement through getStatementId. buildQueryString also compares
	 * its queryName to these constants with ==, so callers must pass the constants themselves, not
	 * equal strings built elsewhere.
	 */
	private static final String GET_ORDERED_RECORD_KEYS = "getOrderedRecordKeys";
	private static final String GET_ENTITY_KEYS = "getEntityKeys";
	private static final String GET_KEY_COUNT = "getKeyCount";

	/**
	 * Public and shared, and its yyyy-MM-dd pattern is how getDateString renders every date before
	 * the database product turns it into SQL.
	 */
	public static final DateFormat SEARCH_INPUT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	static {
		// Non-lenient, so parsing with this format rejects out-of-range parts such as month 13
		// instead of rolling them into the next year.
		SEARCH_INPUT_DATE_FORMAT.setLenient(false);
	}

	/**
	 * appendWhereClauseForCrossEntitySearch compares the join kind from determineEntityCrossJoin
	 * with these constants by ==. That works because JOIN_MAP stores these same String objects.
	 */
	private static final String CASE_INCIDENT_JOIN = "Case-Incident";
	private static final String OBJ_X_SUBJECT_JOIN = "XXX-to-Subject";
	private static final String OBJ_TO_REPORT_JOIN = "Parent-to-Report";
	private static final String REPORT_TO_PARENT_JOIN = "Report-to-Parent";
	private static final String REPORT_EFILE_JOIN = "Report-Efile";

	/**
	 * Directed rows of (base entity, related entity, join kind) scanned by
	 * determineEntityCrossJoin. A pair not listed, such as PARTY with EFILE, yields null.
	 * Case-Incident and Report-Efile use one name for both directions because each side carries
	 * the shared key column, while the report-parent link needs a separate kind for each
	 * direction.
	 */
	private final static Object[][] JOIN_MAP = {
			{ EntityType.CASE, EntityType.INCIDENT, CASE_INCIDENT_JOIN },
			{ EntityType.INCIDENT, EntityType.CASE, CASE_INCIDENT_JOIN },
			{ EntityType.CASE, EntityType.PARTY, OBJ_X_SUBJECT_JOIN },
			{ EntityType.INCIDENT, EntityType.PARTY, OBJ_X_SUBJECT_JOIN },
			{ EntityType.PARTY, EntityType.CASE, OBJ_X_SUBJECT_JOIN },
			{ EntityType.PARTY, EntityType.INCIDENT, OBJ_X_SUBJECT_JOIN },
			{ EntityType.CASE, EntityType.RR, OBJ_TO_REPORT_JOIN },
			{ EntityType.INCIDENT, EntityType.RR, OBJ_TO_REPORT_JOIN },
			{ EntityType.RR, EntityType.CASE, REPORT_TO_PARENT_JOIN },
			{ EntityType.RR, EntityType.INCIDENT, REPORT_TO_PARENT_JOIN },
			{ EntityType.RR, EntityType.EFILE, REPORT_EFILE_JOIN },
			{ EntityType.EFILE, EntityType.RR, REPORT_EFILE_JOIN }
	};

	/**
	 * Unpaged: start and count are passed as -1 and getKeys ignores them when limitQuery is false;
	 * the CASE, INCIDENT, PARTY, RR and EFILE variants differ only in entity type.
	 */
	public List<Long> getOrderedCaseKeys(List<? extends SimpleSearchFilter> simpleSearchFilters, GridSortInfo sortInfo,
			List<String> sortRefTableNames) {
		return getKeys(simpleSearchFilters, sortInfo, sortRefTableNames, EntityType.CASE, false, -1, -1);
	}

	public List<Long> getOrderedIncidentKeys(List<? extends SimpleSearchFilter> simpleSearchFilters,
			GridSortInfo sortInfo, List<String> sortRefTableNames) {
		return getKeys(simpleSearchFilters, sortInfo, sortRefTableNames, EntityType.INCIDENT, false, -1, -1);
	}

	public List<Long> getOrderedPartyKeys(List<? extends SimpleSearchFilter> simpleSearchFilters, GridSortInfo sortInfo,
			List<String> sortRefTableNames) {
		return getKeys(simpleSearchFilters, sortInfo, sortRefTableNames, EntityType.PARTY, false, -1, -1);
	}

	/**
	 * The only paged variant here: start and count go into a LimitQueryContext, which turns the
	 * statement into a nested, row-numbered query.
	 */
	public List<Long> getOrderedPartyKeys(List<? extends SimpleSearchFilter> simpleSearchFilters, GridSortInfo sortInfo,
			List<String> sortRefTableNames, int start, int count) {
		return getKeys(simpleSearchFilters, sortInfo, sortRefTableNames, EntityType.PARTY, true, start, count);
	}

	public List<Long> getOrderedReportKeys(List<? extends SimpleSearchFilter> simpleSearchFilters, GridSortInfo sortInfo,
			List<String> sortRefTableNames) {
		return getKeys(simpleSearchFilters, sortInfo, sortRefTableNames, EntityType.RR, false, -1, -1);
	}

	public List<Long> getOrderedEFileKeys(List<? extends SimpleSearchFilter> simpleSearchFilters, GridSortInfo sortInfo,
			List<String> sortRefTableNames) {
		return getKeys(simpleSearchFilters, sortInfo, sortRefTableNames, EntityType.EFILE, false, -1, -1);
	}

	/**
	 * Uses the same join and where building as getKeys, but with no sort joins, no order by and
	 * never the derived-field view.
	 */
	public int getKeyCount(List<? extends SimpleSearchFilter> simpleSearchFilters, EntityType entityType) {
		return getKeyCountImpl(simpleSearchFilters, entityType);
	}

	/**
	 * Each getReordered variant only pairs an entity type with its key field for getReorderedKeys.
	 */
	public List<Long> getReorderedEFileKeys(List<Long> originalKeys, GridSortInfo sortInfo,
			List<String> sortRefTableNames) {
		return getReorderedKeys(originalKeys, sortInfo, sortRefTableNames, EntityType.EFILE, DBField.EFILE_EFILE_RK);
	}

	public List<Long> getReorderedReportKeys(List<Long> originalKeys, GridSortInfo sortInfo,
			List<String> sortRefTableNames) {
		return getReorderedKeys(originalKeys, sortInfo, sortRefTableNames, EntityType.RR, DBField.RR_RR_RK);
	}

	public List<Long> getReorderedCaseKeys(List<Long> originalKeys, GridSortInfo sortInfo,
			List<String> sortRefTableNames) {
		return getReorderedKeys(originalKeys, sortInfo, sortRefTableNames, EntityType.CASE, DBField.CASE_CASE_RK);
	}

	public List<Long> getReorderedIncidentKeys(List<Long> originalKeys, GridSortInfo sortInfo,
			List<String> sortRefTableNames) {
		return getReorderedKeys(originalKeys, sortInfo, sortRefTableNames, EntityType.INCIDENT, DBField.INCIDENT_INCIDENT_RK);
	}

	public List<Long> getReorderedPartyKeys(List<Long> originalKeys, GridSortInfo sortInfo,
			List<String> sortRefTableNames) {
		return getReorderedKeys(originalKeys, sortInfo, sortRefTableNames, EntityType.PARTY, DBField.PARTY_PARTY_RK);
	}

	/**
	 * Re-sorts a known set of keys by running the normal ordered-key query restricted to those
	 * keys.
	 */
	private List<Long> getReorderedKeys(List<Long> originalKeys, GridSortInfo sortInfo, List<String> sortRefTableNames,
			EntityType entityType, FieldDefinition keyField) {

		// nothing to reorder
		if (CollectionUtils.isEmpty(originalKeys)) {
			// A null or empty list comes back as given, with no query run.
			return originalKeys;
		}
		// The keys become one active EQUAL filter on the key field, so the where clause reads "in
		// (...)" and is split into OR-ed groups of 1000. The result follows the new sort, not the
		// input order, and the security check can drop keys the current user cannot see.
		BasicSearchFilter filter = new BasicSearchFilter(keyField, SearchFilterType.EQUAL,
				originalKeys.toArray());
		List<BasicSearchFilter> filters = new ArrayList<BasicSearchFilter>();
		filters.add(filter);
		return getKeys(filters, sortInfo, sortRefTableNames, entityType, false, -1, -1);
	}

	/**
	 * Fills the parameter map for getOrderedRecordKeys and runs it; limitQuery, start and count
	 * matter only for the paged party call.
	 */
	private List<Long> getKeys(List<? extends SimpleSearchFilter> simpleSearchFilters, GridSortInfo sortInfo,
			List<String> sortRefTableNames, EntityType entityType, boolean limitQuery, int start, int count) {
		// The live table is the default; a sort on a derived column switches it to the entity
		// view.
		String mainTableName = entityType.getLiveTableName();
		// sorting on a derived field requires querying the entity view
		if (sortInfo != null && !sortInfo.isEmpty()) {
			for (ColumnSortInfo csi : sortInfo) {
				FieldDefinition sortField = new FieldDefinition(entityType.name(), csi.getColumnId());
				if (ServiceLocator.getSearchService().getDerivedFieldDefinitions().contains(sortField)) {
					// For example, sorting CASE by any column listed among the derived field
					// definitions makes the main table "CASE_VIEW e"; the first such column is
					// enough, so the loop stops there.
					mainTableName = entityType.name() + "_VIEW";
					break;
				}
			}
		}
		// Alias "e" must match the base alias passed to the join, where and order-by builders,
		// because their column references are prefixed with it.
		String keyColumn = entityType.getKeyFieldName();
		String alias = "e";
		String mainTableDeclaration = mainTableName + " " + alias;
		String schema = ServiceLocator.getMetadataRepositoryService().getDatabaseSchema();

		// forEntityType gives null for entity types outside the five contexts, and the builders
		// below would then fail on their first field lookup.
		SearchDaoContext searchDaoCtx = SearchDaoContext.forEntityType(entityType);

		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("keyColumn", alias + "." + keyColumn);
		paramMap.put("schema", schema);
		paramMap.put("mainTable", mainTableDeclaration);
		// Join and order-by both name the sort joins rtv(i+1) and udfv(i+1) from the sort
		// position, so they must receive the same sortInfo and sortRefTableNames.
		paramMap.put("dynamicJoinClause", getDynamicJoinClause(simpleSearchFilters, schema, entityType, alias,
				keyColumn, sortInfo, sortRefTableNames, searchDaoCtx));
		paramMap.put("dynamicWhereClause", getDynamicWhereClause(simpleSearchFilters, schema, entityType, alias,
				keyColumn, searchDaoCtx));

		paramMap.put("dynamicOrderByClause",
				getDynamicOrderByClause(schema, entityType, alias, keyColumn, sortInfo, sortRefTableNames, searchDaoCtx));

		// buildQueryString reads paging keys such as aliasNested, LIMIT_TYPE, lowerLimit,
		// upperLimit and dynamicLimitClause from the map; on this path only this call can have put
		// them there.
		if (limitQuery) {
			LimitQueryContext lqCtx = new LimitQueryContext(start, count, "RAW_QUERY");
			getDatabaseProduct().addLimitQueryParameters(paramMap, lqCtx);
		}

		// Logged before execution, so the SQL is recorded even when the query then fails.
		logQuery(GET_ORDERED_RECORD_KEYS, paramMap);

		try {
			// The request message is read on every call, whatever the logging level, and serves
			// only as a prefix for the performance log line.
			String prefix = CaseManagementRequest.getCurrentRequest().getMsg();
			long timeStart = System.currentTimeMillis();
			@SuppressWarnings("unchecked")
			List<Long> keys = getSqlMapClient().queryForList(getStatementId(GET_ORDERED_RECORD_KEYS), paramMap);
			long timeStop = System.currentTimeMillis();

			if (PERF_LOGGER.isDebugEnabled()) {
				int resultSize = keys.size();
				PERF_LOGGER.debug(prefix + " time for getOrderedRecordKeys = " + (timeStop - timeStart)
						+ " ms, returning " + resultSize + " results");
			}

			return keys;
		} catch (SQLException ex) {
			// Wrapped in an unchecked exception so the public key methods need no throws clause.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Runs the getKeyCount statement with the same filter joins and where clause as getKeys.
	 */
	private int getKeyCountImpl(List<? extends SimpleSearchFilter> simpleSearchFilters, EntityType entityType) {
		// There is no sort, so no derived column can call for the entity view and the live table
		// is always used.
		String mainTableName = entityType.getLiveTableName();
		String keyColumn = entityType.getKeyFieldName();
		String alias = "e";
		String mainTableDeclaration = mainTableName + " " + alias;
		String schema = ServiceLocator.getMetadataRepositoryService().getDatabaseSchema();

		SearchDaoContext searchDaoCtx = SearchDaoContext.forEntityType(entityType);

		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("keyColumn", alias + "." + keyColumn);
		paramMap.put("schema", schema);
		paramMap.put("mainTable", mainTableDeclaration);
		// The null sort arguments leave only the lock-user joins coming from the filters.
		paramMap.put("dynamicJoinClause", getDynamicJoinClause(simpleSearchFilters, schema, entityType, alias,
				keyColumn, null, null, searchDaoCtx));
		paramMap.put("dynamicWhereClause", getDynamicWhereClause(simpleSearchFilters, schema, entityType, alias,
				keyColumn, searchDaoCtx));

		logQuery(GET_KEY_COUNT, paramMap);

		try {
			String prefix = CaseManagementRequest.getCurrentRequest().getMsg();
			long timeStart = System.currentTimeMillis();
			// The result is cast to Integer and unboxed on return, so a null count would end in a
			// NullPointerException.
			Integer keyCount = (Integer) getSqlMapClient().queryForObject(getStatementId(GET_KEY_COUNT), paramMap);
			long timeStop = System.currentTimeMillis();

			if (PERF_LOGGER.isDebugEnabled()) {
				PERF_LOGGER.debug(prefix + " time for getKeyCount = " + (timeStop - timeStart)
						+ " ms, returning count(*) = " + keyCount);
			}

			return keyCount;
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Renders SQL only for logQuery's debug output; the statement actually run is the mapped one
	 * named by getStatementId. GET_ENTITY_KEYS puts the where text after a bare WHERE, while the
	 * other two put it after "WHERE 1=1", which is why the list path's where text begins with
	 * "and".
	 */
	private String buildQueryString(String queryName, Map<String, Object> map) {

		StringBuilder buffer = new StringBuilder();
		if (queryName == GET_ENTITY_KEYS) {
			buffer.append(" SELECT ").append(map.get("keyColumn")).append(" as RK").append(" FROM ")
					.append(map.get("schema")).append(".").append(map.get("mainTable")).append(" ")
					.append(map.get("dynamicJoinClause")).append(" WHERE ").append(map.get("dynamicWhereClause"))
					.append(" ").append(map.get("dynamicOrderByClause"));
		} else if (queryName == GET_ORDERED_RECORD_KEYS) {
			// With paging keys the plain query becomes the innermost select and is wrapped. For
			// example, LIMIT_TYPE ROWNUM with alias a gives "SELECT RK FROM ( SELECT a.*, rownum
			// as a_rownum FROM ( ...inner... ) a WHERE rownum <= upper) WHERE a_rownum >= lower".
			if (map.containsKey("aliasNested")) {

				// Only applies when limiting the number of rows returned by
				// the query. Wrap a nested query.

				buffer.append("SELECT RK FROM ( SELECT ").append(map.get("aliasNested"));
				if ("ROWNUM".equals(map.get("LIMIT_TYPE"))) {
					buffer.append(".*, rownum as ").append(map.get("aliasNested")).append("_rownum FROM (");
				} else if ("ROW_NUMBER_OVER".equals(map.get("LIMIT_TYPE"))) {
					buffer.append(".*, ROW_NUMBER() OVER() ").append(" as ROWNUM FROM (");
				} else if ("ROW_NUMBER_OVER_ORDER_BY".equals(map.get("LIMIT_TYPE"))) {
					// In this form the order-by text moves into the OVER clause, so the row
					// numbers follow the sort, and the inner query below appends no order by of
					// its own.
					buffer.append(".*, ROW_NUMBER() OVER(").append(map.get("dynamicOrderByClause")).append(")")
							.append(" as ROWNUM FROM (");
				}
			}
			buffer.append(" SELECT ").append(map.get("keyColumn")).append(" as RK");
			// The order-by columns have to be selected in the inner query, because the outer
			// ROW_NUMBER() OVER(...) can only order by columns the inner select exposes.
			if ("ROW_NUMBER_OVER_ORDER_BY".equals(map.get("LIMIT_TYPE"))) {
				// the fields used in the row number ordering are projected in
				// the select list
				buffer.append(", ").append(map.get("dynamicOrderByProjection"));
			}
			buffer.append(" FROM ").append(map.get("schema")).append(".").append(map.get("mainTable")).append(" ")
					.append(map.get("dynamicJoinClause")).append(" WHERE 1=1 ").append(map.get("dynamicWhereClause"));
			if (!"ROW_NUMBER_OVER_ORDER_BY".equals(map.get("LIMIT_TYPE"))) {
				buffer.append(" ").append(map.get("dynamicOrderByClause"));
			}
			// A trailing limit clause, when present, comes after the order by of the inner query.
			if (map.containsKey("dynamicLimitClause")) {
				buffer.append(" ").append(map.get("dynamicLimitClause"));
			}
			if (map.containsKey("aliasNested")) {
				// Ending the nested query in the container query.
				buffer.append(") ").append(map.get("aliasNested"));
				if ("ROWNUM".equals(map.get("LIMIT_TYPE"))) {
					buffer.append(" WHERE rownum <= ").append(map.get("upperLimit")).append(") WHERE ")
							.append(map.get("aliasNested")).append("_rownum >= ").append(map.get("lowerLimit"));
				} else if ("ROW_NUMBER_OVER".equals(map.get("LIMIT_TYPE"))) {
					buffer.append(") WHERE ROWNUM BETWEEN ").append(map.get("lowerLimit")).append(" AND ")
							.append(map.get("upperLimit")).append(" ORDER BY ROWNUM");
				} else if ("ROW_NUMBER_OVER_ORDER_BY".equals(map.get("LIMIT_TYPE"))) {
					// aliasOuter names the outer derived table; the final ORDER BY ROWNUM restores
					// the numbered order after the range filter.
					buffer.append(") ").append(map.get("aliasOuter")).append(" WHERE ROWNUM BETWEEN ")
							.append(map.get("lowerLimit")).append(" AND ").append(map.get("upperLimit"))
							.append(" ORDER BY ROWNUM");
				}
			}
		} else if (queryName == GET_KEY_COUNT) {
			// The count form has no order by and no paging, matching getKeyCountImpl, which sets
			// neither.
			buffer.append(" SELECT COUNT(*) ").append(" FROM ").append(map.get("schema")).append(".")
					.append(map.get("mainTable")).append(" ").append(map.get("dynamicJoinClause")).append(" WHERE 1=1 ")
					.append(map.get("dynamicWhereClause"));
		}

		return buffer.toString();
	}

	/**
	 * The string is built only when query debug is on, so normal runs do not pay for rendering it.
	 */
	private void logQuery(String queryName, Map<String, Object> paramMap) {
		if (QUERY_LOGGER.isDebugEnabled()) {
			String queryString = buildQueryString(queryName, paramMap);
			QUERY_LOGGER.debug(CaseManagementRequest.getCurrentRequest().getMsg() + " " + queryString);
		}
	}

	// BE_CAREFUL
	// TODO if refactoring this function, please modify the similar function
	// called "getJoinClause", for sure.
	private String getDynamicJoinClause(List<? extends SimpleSearchFilter> simpleSearchFilters, String schema,
			EntityType entityType, String baseAlias, String keyColumn, GridSortInfo sortInfo,
			List<String> sortRefTableNames, SearchDaoContext searchDaoCtx) {
		// Joins for the list path, in this order: an inner lock join for each active lock-user
		// filter; a left outer lock join when only sorting needs it; then per sort column, joins
		// to UDF value tables and reference-value tables.
		StringBuilder join = new StringBuilder();
		DBProduct db = getDatabaseProduct();
		// sortFields follows sortInfo order. Index i pairs with sortRefTableNames.get(i), so a
		// non-null sortRefTableNames must be at least as long as sortInfo.
		List<FieldDefinition> sortFields = new ArrayList<>();
		if (sortInfo != null && !sortInfo.isEmpty()) {
			for (ColumnSortInfo csi : sortInfo) {
				sortFields.add(searchDaoCtx.getField(new FieldDefinition(entityType.name(), csi.getColumnId())));
			}
		}

		boolean joinedWithLockTable = false;
		for (SimpleSearchFilter filter : simpleSearchFilters) {
			if (!filter.isActive())
				continue;

			FieldDefinition field = searchDaoCtx.getField(filter.getFieldDefinition());

			if (field != null && isLockByUserField(field, entityType)) {
				// The inner join keeps only entities that have a lock row of this entity type held
				// by the user named in the filter value, which is cast to String;
				// getDynamicWhereClause then skips this filter.
				join.append(" inner join " + schema + ".ECM_ENTITY_LOCK lck");
				join.append(" on lck.entity_rk = " + baseAlias + "." + keyColumn);
				join.append(" and lck.entity_nm = '" + entityType.name() + "' ");
				join.append(" and lck.lock_user_id = " + getDatabaseProduct().toSqlStringLiteral((String) filter.getValue()));
				joinedWithLockTable = true;
			}
		}

		// Only add the left outer join on ECM_ENTITY_LOCK table if we haven't
		// already added
		// it to join in the search criteria above, and it will be needed to
		// sort on lock_user_id
		if (!joinedWithLockTable && containsLockByUserField(sortFields, entityType)) {
			// Left outer, so unlocked entities stay in the result and sort with a null lock user
			// under alias lck.
			join.append(" left outer join " + schema + ".ECM_ENTITY_LOCK lck");
			join.append(" on lck.entity_rk = " + baseAlias + "." + keyColumn);
			join.append(" and lck.entity_nm = '" + entityType.name() + "' ");
			joinedWithLockTable = true;
		}

		for (int i = 0; i < sortFields.size(); i++) {
			FieldDefinition sortField = sortFields.get(i);
			String sortRefTableName = (sortRefTableNames == null ? null : sortRefTableNames.get(i));
			// Reference-table lookups apply only to VARCHAR and BOOLEAN columns; other types sort
			// by their raw value, so a name given for them is dropped.
			if (sortField.getFieldType() != FieldType.VARCHAR && sortField.getFieldType() != FieldType.BOOLEAN) {
				sortRefTableName = null;
			}
			if (searchDaoCtx.isStaticField(sortField)) {
				// A static column with a reference table is joined on its code, so the order by
				// can use that code's display_order_no and value_desc.
				if (sortRefTableName != null) {
					String alias = "rtv" + (i + 1);
					join.append(" left outer join " + schema + ".ref_table_value " + alias);
					join.append(" on " + alias + ".ref_table_nm = " + db.toSqlStringLiteral(sortRefTableName));
					join.append(" and " + baseAlias + "." + sortField.getFieldName() + " = " + alias + ".value_cd");
				}
			} else {
				// A user-defined value lives in the per-type UDF table; for example a VARCHAR UDF
				// on CASE at sort position 0 joins schema.CASE_UDF_CHAR_VALUE as udfv1, matching
				// key, valid_from_dttm, table name and field name, and takes only row_no 1.
				String alias = "udfv" + (i + 1);
				join.append(" left outer join " + getUDFTableName(schema, entityType, sortField) + " " + alias);
				join.append(" on " + baseAlias + "." + keyColumn + " = " + alias + "." + keyColumn);
				join.append(" and " + baseAlias + ".valid_from_dttm = " + alias + ".valid_from_dttm");
				join.append(" and " + alias + ".udf_table_nm = " + db.toSqlStringLiteral(sortField.getTableName()));
				join.append(" and " + alias + ".udf_nm = " + db.toSqlStringLiteral(sortField.getFieldName()));
				join.append(" and " + alias + ".row_no = 1");
				// The reference lookup for a UDF keys on the UDF row's value rather than on an
				// entity column.
				if (sortRefTableName != null) {
					String rtvAlias = "rtv" + (i + 1);
					join.append(" left outer join " + schema + ".ref_table_value " + rtvAlias);
					join.append(" on " + rtvAlias + ".ref_table_nm = " + db.toSqlStringLiteral(sortRefTableName));
					join.append(" and " + alias + ".udf_value = " + rtvAlias + ".value_cd");
				}
			}
		}

		// trim drops the leading space of the first join, and the result is empty when nothing was
		// joined.
		return join.toString().trim();
	}

	// BE_CAREFUL
	// TODO if refactoring this function, please modify the similar function
	// called "getWhereClause", for sure.
	private String getDynamicWhereClause(List<? extends SimpleSearchFilter> simpleSearchFilters, String schema,
			EntityType entityType, String baseAlias, String keyColumn, SearchDaoContext searchDaoCtx) {
		// Each condition added here starts with " and ", so the trimmed result begins with "and"
		// and fits after "WHERE 1=1". Filters are applied in list order, and the security check is
		// always added last.
		StringBuilder where = new StringBuilder();

		for (SimpleSearchFilter filter : simpleSearchFilters) {
			if (!filter.isActive())
				continue;

			FieldDefinition filterField = filter.getFieldDefinition();
			FieldDefinition field = searchDaoCtx.getField(filter.getFieldDefinition());
			if (field != null) {
				// The lock-user condition is enforced by the inner join from getDynamicJoinClause,
				// so it gets no where text.
				if (isLockByUserField(field, entityType))
					continue;

				where.append(" and ");
				switch (filter.getType()) {
				case EQUAL:
					appendWhereClauseForSearchTypeEqual(where, field, filter.getValues(), schema, entityType, baseAlias,
							keyColumn, searchDaoCtx, "in");
					break;
				case NOT_EQUAL:
					appendWhereClauseForSearchTypeEqual(where, field, filter.getValues(), schema, entityType, baseAlias,
							keyColumn, searchDaoCtx, "not in");
					break;
				case ALL_WORDS:
					// the text field might contain multiple words in a search,
					// so change value to a list
					if (filter.getValues().size() == 1) {
						// A single value such as "wire  transfer" becomes ["wire", "transfer"] and
						// is written back with setValues, so the caller's filter keeps the split
						// list; a later call then sees two values and does not split again.
						String[] words = filter.getValues().get(0).toString().split("\\s+");
						List<Object> values = new ArrayList<Object>();
						for (String v : words) {
							values.add(v);
						}
						filter.setValues(values);
					}
					appendWhereClauseForSearchTypeAllWords(where, field, filter.getValues(), schema, entityType,
							baseAlias, keyColumn, searchDaoCtx, SearchOperatorType.AND.toString());
					break;
				case ANY_WORDS:
					appendWhereClauseForSearchTypeAllWords(where, field, filter.getValues(), schema, entityType,
							baseAlias, keyColumn, searchDaoCtx, SearchOperatorType.OR.toString());
					break;
				case FROM_TO:
					appendWhereClauseForSearchTypeFromTo(where, field, filter.getValues(), schema, entityType, baseAlias,
							keyColumn, searchDaoCtx);
					break;
				case IS_NULL:
					appendWhereClauseForSearchTypeIsNull(where, field, filter.getValues(), schema, entityType, baseAlias,
							keyColumn, searchDaoCtx);
					break;
				case NOT_NULL:
					appendWhereClauseForSearchTypeNotNull(where, field, filter.getValues(), schema, entityType,
							baseAlias, keyColumn, searchDaoCtx);
					break;
				default:
					break;
				}
			} else if (DBField.TEMP_WORK_LIST_CASE_FLG.equals(filterField)
					|| DBField.TEMP_WORK_LIST_REPORT_FLG.equals(filterField)
					|| DBField.TEMP_EXCLUDE_CURRENT_ENTITY_ID.equals(filterField)
					|| DBField.TEMP_EXCLUDE_EXISTING_RELATIONSHIP_IDS.equals(filterField)
					|| DBField.TEMP_SUBSCRIPTION_FLG.equals(filterField)
					|| DBField.TEMP_EFILE_REPORT_TYPE_FLG.equals(filterField)) {

				// Temporary flag fields are not columns. Only a KeyListSearchFilter among them
				// changes the query, by including or excluding its key list.
				if (filter instanceof KeyListSearchFilter) {
					KeyListSearchFilter klsf = (KeyListSearchFilter) filter;
					List<Long> filterKeys = klsf.getFilterKeys();
					if ((filterKeys == null) || filterKeys.isEmpty()) {
						// With no keys, an inclusive filter adds an is-null test on the primary
						// key, while an exclusive one adds nothing.
						if (klsf.isInclusive()) {
							where.append(" and ");
							appendWhereClauseForSearchTypeIsNull(where, entityType.getPrimaryKeyField(), filterKeys, schema, entityType, baseAlias,
									keyColumn, searchDaoCtx);
						}
					} else {
						where.append(" and ");
						// Otherwise the keys become an "in" or "not in" list on the formatted
						// primary key, split into groups of 1000 by appendWhereInClause.
						appendWhereInClause(where, getFormattedFieldName(entityType.getPrimaryKeyField(), baseAlias),
								entityType.getPrimaryKeyField(), filterKeys, klsf.isInclusive() ? "in" : "not in");
					}
				}

			} else if (DBField.FORM_CONFIG_FORM_AGENCY_CD.equals(filterField)
					|| DBField.FORM_CONFIG_FORM_TYPE_CD.equals(filterField)
					|| DBField.FORM_CONFIG_FORM_COUNTRY_CD.equals(filterField)) {
				// No " and " is written first in this branch: the AND opType makes
				// appendWhereClauseForFormConfigSearch write the conjunction in front of its
				// exists subquery.
				appendWhereClauseForFormConfigSearch(where, filterField, filter.getValues(), schema, entityType,
						baseAlias, filter, keyColumn, searchDaoCtx, SearchOperatorType.AND);
			} else if (DBField.TEMP_UNASSIGNED_INCIDENT_FLG.equals(filter.getFieldDefinition())) {
				// Any non-null value keeps only incidents whose case_rk is null; the value itself
				// is not otherwise used.
				if (filter.getValue() != null) {
					where.append(" and " + baseAlias + "." + DBField.INCIDENT_CASE_RK.getFieldName() + " is null");
				}
			}
			// The field could be from a different entity type. We try them all
			// and find the first match.
			else if ((field = SearchDaoContext.CASE_CONTEXT.getField(filterField)) != null) {
				// Here too the AND opType supplies the conjunction. Because the contexts are tried
				// in the order CASE, INCIDENT, PARTY, REPORT, EFILE, a field known to several of
				// them is matched against the first.
				appendWhereClauseForCrossEntitySearch(where, field, filter.getValues(), schema, entityType, baseAlias,
						EntityType.CASE, filter, keyColumn, searchDaoCtx, SearchOperatorType.AND);
			} else if ((field = SearchDaoContext.INCIDENT_CONTEXT.getField(filterField)) != null) {
				appendWhereClauseForCrossEntitySearch(where, field, filter.getValues(), schema, entityType, baseAlias,
						EntityType.INCIDENT, filter, keyColumn, searchDaoCtx, SearchOperatorType.AND);
			} else if ((field = SearchDaoContext.PARTY_CONTEXT.getField(filterField)) != null) {
				appendWhereClauseForCrossEntitySearch(where, field, filter.getValues(), schema, entityType, baseAlias,
						EntityType.PARTY, filter, keyColumn, searchDaoCtx, SearchOperatorType.AND);
			} else if ((field = SearchDaoContext.REPORT_CONTEXT.getField(filterField)) != null) {
				appendWhereClauseForCrossEntitySearch(where, field, filter.getValues(), schema, entityType, baseAlias,
						EntityType.RR, filter, keyColumn, searchDaoCtx, SearchOperatorType.AND);
			} else if ((field = SearchDaoContext.EFILE_CONTEXT.getField(filterField)) != null) {
				appendWhereClauseForCrossEntitySearch(where, field, filter.getValues(), schema, entityType, baseAlias,
						EntityType.EFILE, filter, keyColumn, searchDaoCtx, SearchOperatorType.AND);
			} else {
				// A field that no context knows, and that is none of the special fields, ends the
				// build with InvalidSearchFilterException.
				throw new InvalidSearchFilterException(filter);
			}
		}

		// Appended after every filter, so even an empty filter list is limited by the user's
		// groups whenever there is a current user.
		appendSecurityCheck(where, schema, entityType, baseAlias);

		return where.toString().trim();
	}

	private boolean containsLockByUserField(List<FieldDefinition> fields, EntityType entityType) {
		for (FieldDefinition field : fields) {
			if (isLockByUserField(field, entityType))
				return true;
		}
		return false;
	}

	/**
	 * Only the lock-user field of the entity being searched counts; another type's lock field
	 * returns false and goes through the normal or cross-entity paths.
	 */
	private boolean isLockByUserField(FieldDefinition field, EntityType entityType) {
		switch (entityType) {
		case CASE:
			if (field.equals(DBField.CASE_LOCK_USER_ID)) {
				return true;
			}
			break;
		case INCIDENT:
			if (field.equals(DBField.INCIDENT_LOCK_USER_ID)) {
				return true;
			}
			break;
		case PARTY:
			if (field.equals(DBField.PARTY_LOCK_USER_ID)) {
				return true;
			}
			break;
		case RR:
			if (field.equals(DBField.RR_LOCK_USER_ID)) {
				return true;
			}
			break;
		case EFILE:
			if (field.equals(DBField.EFILE_LOCK_USER_ID)) {
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Linear scan comparing enum constants by identity; the first matching row wins, and null
	 * means the pair has no join.
	 */
	private String determineEntityCrossJoin(EntityType primaryTable, EntityType otherTable) {
		for (Object[] row : JOIN_MAP) {
			if (row[0] == primaryTable && row[1] == otherTable) {
				return (String) row[2];
			}
		}
		return null;
	}

	/**
	 * For example, sort [a VARCHAR static column c1 ascending with reference table T, a BIGINT
	 * static column c2 descending] gives "order by rtv1.display_order_no, lower(rtv1.value_desc),
	 * lower(e.c1), e.c2 desc". The rtvN and udfvN aliases must match the ones the join builder
	 * used for the same position.
	 */
	private String getDynamicOrderByClause(String schema, EntityType entityType, String originalAlias, String keyColumn,
			GridSortInfo sortInfo, List<String> sortRefTableNames, SearchDaoContext searchDaoCtx) {
		StringBuilder orderby = new StringBuilder();

		List<ColumnSortInfo> columnSortInfos = null;
		// A null sortInfo, an empty one or one of unknown columns only gives an empty clause.
		if (sortInfo == null) {
			columnSortInfos = Collections.emptyList();
		} else {
			columnSortInfos = sortInfo.getColumnSortInfos();
			orderby.append("order by ");
		}
		for (int i = 0; i < columnSortInfos.size(); i++) {
			ColumnSortInfo csi = columnSortInfos.get(i);
			FieldDefinition sortField = searchDaoCtx.getField(new FieldDefinition(entityType.name(), csi.getColumnId()));
			// Read by position, in step with the join builder, before the type check clears it.
			String sortRefTableName = (sortRefTableNames == null ? null : sortRefTableNames.get(i));
			String baseAlias;
			// A lock-user sort column is read from the lck lock-table join rather than from the
			// entity row.
			if (sortField != null && isLockByUserField(sortField, entityType)) {
				baseAlias = "lck";
			} else {
				baseAlias = originalAlias;
			}
			if (sortField != null) {
				if (sortField.getFieldType() != FieldType.VARCHAR && sortField.getFieldType() != FieldType.BOOLEAN) {
					sortRefTableName = null;
				}

				// The direction suffix is repeated on every expression written for this column, so
				// a descending reference sort reverses display order, description and code
				// together.
				String order = csi.isAscending() ? "" : " desc";
				if (searchDaoCtx.isStaticField(sortField)) {
					if (sortRefTableName != null) {
						String alias = "rtv" + (i + 1);
						orderby.append(alias + ".display_order_no" + order);
						orderby.append(", lower(" + alias + ".value_desc)" + order);
						// Reference sorts order by the configured display order, then by the
						// lowercased description, then by the code itself to break ties.
						orderby.append(", " + getFormattedFieldNameForOrdering(sortField, baseAlias) + order);
					} else {
						orderby.append(getFormattedFieldNameForOrdering(sortField, baseAlias) + order);
					}
				} else {
					if (sortRefTableName != null) {
						String rtvAlias = "rtv" + (i + 1);
						orderby.append(rtvAlias + ".display_order_no" + order);
						orderby.append(", lower(" + rtvAlias + ".value_desc)" + order);
						String udfAlias = "udfv" + (i + 1);
						// For a UDF with a reference table, the lowercased raw UDF value is the
						// last tie-breaker.
						orderby.append(", lower(" + udfAlias + ".udf_value)" + order);
					} else {
						String udfAlias = "udfv" + (i + 1);
						// Without a reference table a UDF sorts by its value, lowercased only when
						// the field is VARCHAR.
						orderby.append(
								getFormattedFieldNameForOrdering(sortField.getFieldType(), udfAlias + ".udf_value")
										+ order);
					}
				}
				orderby.append(", ");
			}
		}

		// Removes the trailing ", " left by the last column; a clause with no column after "order
		// by " becomes empty.
		return orderby.length() > "order by ".length() ? orderby.substring(0, orderby.length() - 2).trim() : "";
	}

	/**
	 * For example, 2500 values give chunks of 1000, 1000 and 500 and the text "( (col in (...)) or
	 * (col in (...)) or (col in (...)) )"; 1000 or fewer stay one list.
	 */
	private void appendWhereInClause(StringBuilder sql, String columnName, FieldDefinition field, List<?> values,
			String inFlag) {
		int inClauseLimit = 1000;

		/*
		 * The IN clause is limited in its number of entries, so a longer list
		 * is split into several IN clauses that are OR-ed together
		 */
		if (values.size() <= inClauseLimit) {
			sql.append(columnName).append(" " + inFlag + " ").append("(" + fieldValuesToCSV(field, values) + ")");
		} else {
			// Each entry is a chunk size. Chunk i starts at i*1000, which holds because every
			// chunk but the last is full.
			ArrayList<Integer> inCount = new ArrayList<Integer>();
			int count = values.size();
			while (count > inClauseLimit) {
				inCount.add(inClauseLimit);
				count -= inClauseLimit;
			}
			if (count > 0)
				inCount.add(count);

			sql.append("( ");
			for (int i = 0; i < inCount.size(); i++) {
				int startIndex = (i * inClauseLimit);
				if (i > 0) {
					sql.append(" or ");
				}
				sql.append("(" + columnName).append(" " + inFlag + " ").append(
						"(" + fieldValuesToCSV(field, values, startIndex, inCount.get(i).intValue()) + "))");
			}
			sql.append(" )");
		}
	}

	private String fieldValuesToCSV(FieldDefinition field, List<?> values) {
		return fieldValuesToCSV(field, values, 0, values.size());
	}

	/**
	 * Writes values start to start+count-1 of the list, separated by commas with no spaces.
	 */
	private String fieldValuesToCSV(FieldDefinition field, List<?> values, int start, int count) {
		StringBuilder sb = new StringBuilder();
		int endIdx = start + count;
		for (int i = start; i < endIdx; i++) {
			Object value = values.get(i);
			if (i > start) {
				sb.append(",");
			}
			// Lowercasing is requested so VARCHAR values compare against the lower(column) from
			// getFormattedFieldName.
			sb.append(getSqlStringValue(field.getFieldType(), value, true));
		}
		return sb.toString();
	}

	private String getSqlStringValue(FieldType type, Object value) {
		return getSqlStringValue(type, value, false);
	}

	/**
	 * BIGINT and DOUBLE are written with toString; BOOLEAN must arrive as a String and DATE or
	 * TIMESTAMP as a java.util.Date. For any other type only a Date value produces text, and
	 * anything else yields an empty string.
	 */
	private String getSqlStringValue(FieldType type, Object value, boolean toLowerValue) {
		StringBuilder sb = new StringBuilder();

		if (FieldType.VARCHAR.equals(type)) {
			if (toLowerValue)
				value = value.toString().toLowerCase();
			sb.append(getDatabaseProduct().toSqlStringLiteral((String) value));
		} else if (FieldType.BIGINT.equals(type) || FieldType.DOUBLE.equals(type)) {
			sb.append(value.toString());
		} else if (FieldType.BOOLEAN.equals(type)) {
			// Booleans go through the same string-literal path as text, so their stored form is a
			// character code.
			sb.append(getDatabaseProduct().toSqlStringLiteral((String) value));
		} else if (FieldType.DATE.equals(type) || FieldType.TIMESTAMP.equals(type)) {
			sb.append(getDateString((Date) value));
		} else {
			if (value instanceof Date) {
				sb.append(getDateString((Date) value));
			}
		}

		return sb.toString();
	}

	/**
	 * Turns the date into yyyy-MM-dd text and lets the database product wrap it in its own date
	 * expression.
	 */
	private String getDateString(Date date) {
		// SimpleDateFormat is not thread-safe, so each call formats with its own copy of the shared one.
		return getDatabaseProduct().formatDateString(((DateFormat) SEARCH_INPUT_DATE_FORMAT.clone()).format(date));
	}

	/*
	 * Builds a string of LIKE statements for a field (for All/Any words search
	 * case), e.g.:
	 * lower(topic_cmt) like '%first%' [and|or] lower(topic_cmt) like '%second%'
	 */
	private String getLikeWordSqlString(String fieldName, List<?> values, String conjunction) {
		DBProduct db = getDatabaseProduct();
		StringBuilder sql = new StringBuilder();
		sql.append("(");
		// With the implicit wildcard each word is matched on its own, e.g. ["Wire", "Fraud"] with
		// conjunction AND gives "(lower(f) like '%wire%' AND lower(f) like '%fraud%')", so words
		// may appear in any order.
		if (ServiceLocator.getMetadataRepositoryService().getClassicSearchUsesImplicitWildcard()) {
			// in case of implicit wildcard, specified phrase/words are searched
			// for
			// separately (but could match on different order too)
			for (int i = 0; i < values.size(); i++) {
				if (i > 0) {
					sql.append(" " + conjunction + " ");
				}
				sql.append("lower(" + fieldName + ") like "
						+ db.toSqlStringLiteral("%" + ((String) values.get(i)).toLowerCase() + "%"));
			}
		} else {
			// no match on different order
			StringBuilder q = new StringBuilder();
			// Here the words are lowercased, joined by single spaces and matched as one pattern
			// with no % added, e.g. "(lower(f) like 'wire fraud')"; only wildcards already typed
			// in the words widen the match. Values must be Strings.
			for (int i = 0; i < values.size(); i++) {
				if (i > 0) {
					q.append(" ");
				}
				q.append(((String) values.get(i)).toLowerCase());
			}
			sql.append("lower(" + fieldName + ") like " + db.toSqlStringLiteral(q.toString()));
		}
		sql.append(")");

		return (sql.toString());
	}

	/**
	 * Restricts rows to those linked through the entity's user-group table to one of the current
	 * user's groups; for CASE the assigned investigator also passes.
	 */
	private void appendSecurityCheck(StringBuilder where, String schema, EntityType entityType, String baseAlias) {
		DBProduct db = getDatabaseProduct();
		String currentUserId = SecurityUtil.getCurrentUserId();
		// With no current user id nothing is appended, and the query is not limited by groups.
		if (currentUserId != null) {
			where.append(" and ");
			// For CASE the whole check becomes "(e.investigator_user_id = 'u' or exists (...))",
			// which is why an extra closing parenthesis is added for CASE at the end.
			if (EntityType.CASE == entityType) {
				where.append("(" + baseAlias + ".investigator_user_id = " + db.toSqlStringLiteral(currentUserId)
						+ " or ");
			}
			where.append("exists (");
			where.append("select 1");
			where.append(" from " + schema + "." + entityType + "_x_user_group xug");
			where.append(" where " + baseAlias + "." + entityType + "_rk = xug." + entityType + "_rk");
			where.append(" and (");
			// Each inner group list becomes its own "xug.user_group_nm in (...)" and the lists are
			// OR-ed, so belonging to any group in any list is enough.
			List<List<String>> groupLists = SecurityUtil.getCurrentUserGroupsList();
			for (Iterator<List<String>> iterator = groupLists.iterator(); iterator.hasNext();) {
				List<String> groupList = iterator.next();
				where.append("xug.user_group_nm in (");
				where.append(DBUtil.toCommaDelimitedSqlString(db, groupList));
				where.append(")");
				if (iterator.hasNext()) {
					where.append(" or ");
				}
			}
			where.append(')');
			where.append(')');
			if (EntityType.CASE == entityType) {
				where.append(')');
			}
		}
	}

	/**
	 * For example schema S, entity CASE and a DATE field give "S.CASE_UDF_DATE_VALUE"; BOOLEAN
	 * shares the char table with VARCHAR, and DOUBLE shares the num table with BIGINT.
	 */
	private String getUDFTableName(String schema, EntityType entityType, FieldDefinition field) {
		String suffix = null;
		switch (field.getFieldType()) {
		case VARCHAR:
		case BOOLEAN:
			suffix = "_UDF_CHAR_VALUE";
			break;
		case BIGINT:
		case DOUBLE:
			suffix = "_UDF_NUM_VALUE";
			break;
		case DATE:
		case TIMESTAMP:
			suffix = "_UDF_DATE_VALUE";
			break;
		default:
			break;
		}
		return schema + "." + entityType.name() + suffix;
	}

	private String getFormattedFieldName(FieldDefinition field, String baseAlias) {
		String fieldName = baseAlias + "." + field.getFieldName();
		return getFormattedFieldName(field.getFieldType(), fieldName);
	}

	/**
	 * VARCHAR is lowercased for case-blind matching. TIMESTAMP is always converted to a date, and
	 * DATE only when the part after the first dot starts with "X_"; "x.udf_value" does not, so a
	 * DATE UDF value is compared unconverted.
	 */
	private String getFormattedFieldName(FieldType fieldType, String fieldName) {
		if (fieldType == FieldType.VARCHAR) {
			return "lower(" + fieldName + ")";
		} else if ((fieldType == FieldType.TIMESTAMP)
				|| (fieldType == FieldType.DATE && fieldName.substring(fieldName.indexOf('.') + 1).startsWith("X_"))) {
			return getDatabaseProduct().timestampToDateFn(fieldName);
		} else {
			return fieldName;
		}
	}

	private String getFormattedFieldNameForOrdering(FieldDefinition field, String baseAlias) {
		String fieldName = baseAlias + "." + field.getFieldName();
		return getFormattedFieldNameForOrdering(field.getFieldType(), fieldName);
	}

	/**
	 * Ordering applies only lowercasing: dates and timestamps sort by their full stored value,
	 * with no date conversion.
	 */
	private String getFormattedFieldNameForOrdering(FieldType fieldType, String fieldName) {
		if (fieldType == FieldType.VARCHAR) {
			return "lower(" + fieldName + ")";
		} else {
			return fieldName;
		}
	}

	/**
	 * Resolves a field for one entity type against its static-column map and its
	 * user-defined-field map. The result decides whether the builders write a column reference or
	 * an exists/join on the UDF tables.
	 */
	private static abstract class SearchDaoContext {
		EntityType entityType;

		SearchDaoContext(EntityType entityType) {
			this.entityType = entityType;
		}

		public EntityType getEntityType() {
			return entityType;
		}

		/**
		 * Static columns are looked up first, so a definition found in both maps is treated as a
		 * column.
		 */
		public FieldDefinition getField(FieldDefinition fieldDef) {
			FieldDefinition retval = getStaticField(fieldDef);
			return (retval != null ? retval : getUserDefinedField(fieldDef));
		}

		boolean isStaticField(FieldDefinition fieldDef) {
			return (getStaticField(fieldDef) != null);
		}

		abstract FieldDefinition getStaticField(FieldDefinition fieldDef);

		abstract FieldDefinition getUserDefinedField(FieldDefinition fieldDef);

		public static final SearchDaoContext CASE_CONTEXT = new SearchDaoContext(EntityType.CASE) {
			// Each context copies its two map references from its service once, when
			// SearchDaoContext is first initialised, so those services must be available before
			// the first search.
			Map<FieldDefinition, FieldDefinition> caseStaticFieldDefMap = ServiceLocator.getCaseService()
					.getStaticFieldDefinitionMap();
			Map<FieldDefinition, FieldDefinition> caseUserDefinedFieldDefMap = ServiceLocator.getCaseService()
					.getUserDefinedFieldDefinitionMap();

			@Override
			FieldDefinition getStaticField(FieldDefinition fieldDef) {
				return caseStaticFieldDefMap.get(fieldDef);
			}

			@Override
			FieldDefinition getUserDefinedField(FieldDefinition fieldDef) {
				return caseUserDefinedFieldDefMap.get(fieldDef);
			}
		};

		public static final SearchDaoContext INCIDENT_CONTEXT = new SearchDaoContext(EntityType.INCIDENT) {
			Map<FieldDefinition, FieldDefinition> incidentStaticFieldDefMap = ServiceLocator.getIncidentService()
					.getStaticFieldDefinitionMap();
			Map<FieldDefinition, FieldDefinition> incidentUserDefinedFieldDefMap = ServiceLocator.getIncidentService()
					.getUserDefinedFieldDefinitionMap();

			@Override
			FieldDefinition getStaticField(FieldDefinition fieldDef) {
				return incidentStaticFieldDefMap.get(fieldDef);
			}

			@Override
			FieldDefinition getUserDefinedField(FieldDefinition fieldDef) {
				return incidentUserDefinedFieldDefMap.get(fieldDef);
			}
		};

		public static final SearchDaoContext PARTY_CONTEXT = new SearchDaoContext(EntityType.PARTY) {
			Map<FieldDefinition, FieldDefinition> partyStaticFieldDefMap = ServiceLocator.getPartyService()
					.getStaticFieldDefinitionMap();
			Map<FieldDefinition, FieldDefinition> partyUserDefinedFieldDefMap = ServiceLocator.getPartyService()
					.getUserDefinedFieldDefinitionMap();

			@Override
			FieldDefinition getStaticField(FieldDefinition fieldDef) {
				return partyStaticFieldDefMap.get(fieldDef);
			}

			@Override
			FieldDefinition getUserDefinedField(FieldDefinition fieldDef) {
				return partyUserDefinedFieldDefMap.get(fieldDef);
			}
		};

		public static final SearchDaoContext REPORT_CONTEXT = new SearchDaoContext(EntityType.RR) {
			Map<FieldDefinition, FieldDefinition> reportsStaticFieldDefMap = ServiceLocator.getReportService()
					.getStaticFieldDefinitionMap();
			Map<FieldDefinition, FieldDefinition> reportsUserDefinedFieldDefMap = ServiceLocator.getReportService()
					.getUserDefinedFieldDefinitionMap();

			@Override
			FieldDefinition getStaticField(FieldDefinition fieldDef) {
				return reportsStaticFieldDefMap.get(fieldDef);
			}

			@Override
			FieldDefinition getUserDefinedField(FieldDefinition fieldDef) {
				return reportsUserDefinedFieldDefMap.get(fieldDef);
			}
		};

		public static final SearchDaoContext EFILE_CONTEXT = new SearchDaoContext(EntityType.EFILE) {
			Map<FieldDefinition, FieldDefinition> efileStaticFieldDefMap = ServiceLocator.getEFileService()
					.getStaticFieldDefinitionMap();
			Map<FieldDefinition, FieldDefinition> efileUserDefinedFieldDefMap = ServiceLocator.getEFileService()
					.getUserDefinedFieldDefinitionMap();

			@Override
			FieldDefinition getStaticField(FieldDefinition fieldDef) {
				return efileStaticFieldDefMap.get(fieldDef);
			}

			@Override
			FieldDefinition getUserDefinedField(FieldDefinition fieldDef) {
				return efileUserDefinedFieldDefMap.get(fieldDef);
			}
		};

		/**
		 * This block must follow the five context constants: static initialisers run in text
		 * order, and placed earlier it would call getEntityType on contexts that are still null.
		 */
		static HashMap<EntityType, SearchDaoContext> map = null;
		static {
			map = new HashMap<EntityType, SearchDaoContext>();
			map.put(SearchDaoContext.CASE_CONTEXT.getEntityType(), SearchDaoContext.CASE_CONTEXT);
			map.put(SearchDaoContext.INCIDENT_CONTEXT.getEntityType(), SearchDaoContext.INCIDENT_CONTEXT);
			map.put(SearchDaoContext.PARTY_CONTEXT.getEntityType(), SearchDaoContext.PARTY_CONTEXT);
			map.put(SearchDaoContext.REPORT_CONTEXT.getEntityType(), SearchDaoContext.REPORT_CONTEXT);
			map.put(SearchDaoContext.EFILE_CONTEXT.getEntityType(), SearchDaoContext.EFILE_CONTEXT);
		}

		/**
		 * Returns null for any entity type other than the five registered above.
		 */
		public static SearchDaoContext forEntityType(EntityType entityType) {
			return map.get(entityType);
		}
	}

	/**
	 * Gets up to count primary keys of the filtered entity that are greater
	 * than the reference key.
	 */
	public List<Long> getEntityKeys(SearchFilter searchFilter, GridSortInfo sortInfo,
			List<String> sortRefTableNames, EntityType entityType, long referenceKey, int count) {
		return getEntityKeysImpl(searchFilter, sortInfo, sortRefTableNames, entityType, true, referenceKey, count);
	}

	/**
	 * Gets the primary keys of the filtered entity.
	 */
	public List<Long> getEntityKeys(SearchFilter searchFilter, GridSortInfo sortInfo,
			List<String> sortRefTableNames, EntityType entityType) {
		// referenceKey and count are ignored when limitQuery is false.
		return getEntityKeysImpl(searchFilter, sortInfo, sortRefTableNames, entityType, false, 0L, 0);
	}

	/**
	 * Implementation to get the list of primary keys for the filtered entity.
	 */
	private List<Long> getEntityKeysImpl(SearchFilter searchFilter, GridSortInfo sortInfo,
			List<String> sortRefTableNames, EntityType entityType, boolean limitQuery, long referenceKey, int count) {

		// Fails fast with an unchecked exception instead of building SQL from a null filter.
		if (searchFilter == null) {
			throw new RuntimeException("SearchFilter is null");
		}

		String mainTableName = entityType.getLiveTableName();
		// This path uses alias "p", which every builder call below receives as its base alias.
		String alias = "p";
		String mainTableDeclaration = mainTableName + " " + alias;
		String schema = ServiceLocator.getMetadataRepositoryService().getDatabaseSchema();

		SearchDaoContext searchDaoCtx = SearchDaoContext.forEntityType(entityType);

		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		// Lock-user parameters are added for the five known types and none for any other.
		switch (entityType) {
		case CASE:
			DBUtil.addLockUserParameters(paramMap, EntityType.CASE);
			break;
		case INCIDENT:
			DBUtil.addLockUserParameters(paramMap, EntityType.INCIDENT);
			break;
		case PARTY:
			DBUtil.addLockUserParameters(paramMap, EntityType.PARTY);
			break;
		case RR:
			DBUtil.addLockUserParameters(paramMap, EntityType.RR);
			break;
		case EFILE:
			DBUtil.addLockUserParameters(paramMap, EntityType.EFILE);
			break;
		default:
			break;
		}

		paramMap.put("schema", schema);
		paramMap.put("mainTable", mainTableDeclaration);
		DBUtil.addPermissionCheck(paramMap, true);
		// Nothing in this method puts "rk_field" in the map, so it must come from the DBUtil calls
		// above; getKeyColumn takes the column part after the alias.
		String keyColumn = getKeyColumn(paramMap);

		StringBuilder joinSql = new StringBuilder();
		StringBuilder whereSql = new StringBuilder();

		// Built first with alias "p" and keyColumn, and put in the map only after the optional
		// reference-key change to the where text.
		String orderBySql = getDynamicOrderByClause(schema, entityType, alias, keyColumn, sortInfo, sortRefTableNames,
				searchDaoCtx);

		paramMap.put("keyColumn", alias + "." + keyColumn);
		paramMap.put("dynamicJoinClause", getJoinClause(joinSql, searchFilter, schema, entityType, alias, keyColumn,
				sortInfo, sortRefTableNames, searchDaoCtx));
		paramMap.put("dynamicWhereClause", getWhereClause(whereSql, searchFilter, schema, entityType, alias, keyColumn,
				searchDaoCtx));

		if (limitQuery) {
			// we need to follow all the conditions specified by user in the
			// filter
			String whereClause = (String) paramMap.get("dynamicWhereClause");
			// For example, referenceKey 42 and where text " (...) " give "p.<key> > 42 and  (...)
			// "; an empty filter leaves only "p.<key> > 42".
			String refKeyClause = alias + "." + keyColumn + " > " + String.valueOf(referenceKey);
			if (!StringUtils.isEmpty(whereClause)) {
				whereClause = " and " + whereClause;
			}
			whereClause = refKeyClause + whereClause;
			paramMap.put("dynamicWhereClause", whereClause);
		}

		paramMap.put("dynamicOrderByClause", orderBySql);

		// get the primary keys and return them
		return getKeysFromDb(paramMap, limitQuery, referenceKey, count);

	}

	/**
	 * wrapper method to query db for the keys
	 */
	private List<Long> getKeysFromDb(Map<String, Object> paramMap, boolean limitQuery, long referenceKey,
			int count) {
		// Unlimited calls use GET_ENTITY_KEYS, whose where text follows a bare WHERE.
		String queryId = GET_ENTITY_KEYS;
		try {
			if (limitQuery) {
				queryId = GET_ORDERED_RECORD_KEYS;

				// A limited call switches to GET_ORDERED_RECORD_KEYS, whose text follows "WHERE
				// 1=1", so the where clause gets a leading " and " here.
				String whereClause = (String) paramMap.get("dynamicWhereClause");
				if (!StringUtils.isEmpty(whereClause)) {
					whereClause = " and " + whereClause;
					paramMap.put("dynamicWhereClause", whereClause);
				}

				// we do not care about the start row since we always start from
				// 0
				LimitQueryContext lqCtx = new LimitQueryContext(0, count, "RAW_QUERY");
				getDatabaseProduct().addLimitQueryParameters(paramMap, lqCtx);

			}

			logQuery(queryId, paramMap);

			String prefix = CaseManagementRequest.getCurrentRequest().getMsg();
			long startTime = System.currentTimeMillis();
			List<Long> keys = getSqlMapClient().queryForList(getStatementId(queryId), paramMap);
			long stopTime = System.currentTimeMillis();

			if (PERF_LOGGER.isDebugEnabled()) {
				int resultSize = keys.size();
				PERF_LOGGER.debug(prefix + " time for " + queryId + " = " + (stopTime - startTime) + " ms, returning "
						+ resultSize + " results" + (limitQuery ? ", referenceKey=" + referenceKey + ", count=" + count : ""));
			}

			return keys;

		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Expects an "alias.column" value, e.g. "p.case_rk" gives "case_rk"; a value without a dot
	 * would throw ArrayIndexOutOfBoundsException.
	 */
	private String getKeyColumn(HashMap<String, Object> paramMap) {
		String rkField = (String) paramMap.get("rk_field");

		return rkField.split("\\.")[1];
	}

	// BE_CAREFUL
	// TODO if refactoring this function, please modify the similar function
	// called "getDynamicWhereClause", for sure.
	private String getWhereClause(StringBuilder whereClause, SearchFilter searchFilter, String schema,
			EntityType entityType, String alias, String keyColumn, SearchDaoContext searchDaoCtx) {
		// Walks the filter tree depth-first and appends to the shared buffer; the return value is
		// the whole buffer, including anything the caller wrote before.
		if (searchFilter == null) {
			throw new RuntimeException("SearchFilter is null");
		}

		// children are joined with the operator of their composite filter
		if (searchFilter instanceof CompositeSearchFilter) {
			CompositeSearchFilter sf = (CompositeSearchFilter) searchFilter;
			List<Object> childFilters = sf.getChildren();
			for (int i = 0; i < childFilters.size(); i++) {
				if (i > 0) {
					// The operator is appended as it is; the spaces around it come from the " ("
					// and ") " that wrap each child.
					whereClause.append(((CompositeSearchFilter) searchFilter).getOperator());
				}
				// A nested composite is put in parentheses, so its own operator binds before this
				// level's operator.
				if (childFilters.get(i) instanceof CompositeSearchFilter) {
					whereClause.append(" (");
					getWhereClause(whereClause, (CompositeSearchFilter) childFilters.get(i), schema, entityType,
							alias, keyColumn, searchDaoCtx);
					whereClause.append(") ");
				} else if (childFilters.get(i) instanceof BasicSearchFilter) {
					getBasicWhereClause(whereClause, (BasicSearchFilter) childFilters.get(i), schema, entityType, alias,
							keyColumn, searchDaoCtx, sf.getOperator());
				}
			}
		} else if (searchFilter instanceof BasicSearchFilter) {
			getBasicWhereClause(whereClause, (BasicSearchFilter) searchFilter, schema, entityType, alias, keyColumn,
					searchDaoCtx);
		}

		return whereClause.toString();
	}

	private void getBasicWhereClause(StringBuilder whereClause, BasicSearchFilter searchFilter, String schema,
			EntityType entityType, String alias, String keyColumn, SearchDaoContext searchDaoCtx) {
		// A null operator means the form-config and cross-entity helpers write no conjunction of
		// their own.
		getBasicWhereClause(whereClause, searchFilter, schema, entityType, alias, keyColumn, searchDaoCtx, null);
	}

	// BE_CAREFUL
	// TODO if refactoring this function, please modify the similar function
	// called "getDynamicWhereClause", for sure.
	private void getBasicWhereClause(StringBuilder sql, BasicSearchFilter searchFilter, String schema,
			EntityType entityType, String baseAlias, String keyColumn, SearchDaoContext searchDaoCtx,
			SearchOperatorType opType) {

		// An inactive filter adds no condition of its own, only the security check, so the
		// parenthesis opened here is always closed.
		sql.append(" (");

		if (!searchFilter.isActive()) {
			sql.append("1=1");
			appendSecurityCheck(sql, schema, entityType, baseAlias);
			sql.append(") ");
			return;
		}

		FieldDefinition filterField = searchFilter.getFieldDefinition();
		FieldDefinition field = searchDaoCtx.getField(filterField);
		// The field is first resolved as the searched entity's own column or UDF; only if that
		// fails are form-config and the other entities tried.
		if (field != null) {
			if (!isLockByUserField(field, entityType)) {
				switch (searchFilter.getType()) {
				case EQUAL:
					appendWhereClauseForSearchTypeEqual(sql, field, searchFilter.getValues(), schema, entityType, baseAlias,
							keyColumn, searchDaoCtx, "in");
					break;
				case NOT_EQUAL:
					appendWhereClauseForSearchTypeEqual(sql, field, searchFilter.getValues(), schema, entityType, baseAlias,
							keyColumn, searchDaoCtx, "not in");
					break;
				case ALL_WORDS:
					// the text field might contain multiple words in a search,
					// so change value to a list
					if (searchFilter.getValues().size() == 1) {
						String[] words = searchFilter.getValues().get(0).toString().split("\\s+");
						List<Object> values = new ArrayList<Object>();
						for (String v : words) {
							values.add(v);
						}
						searchFilter.setValues(values);
					}
					appendWhereClauseForSearchTypeAllWords(sql, field, searchFilter.getValues(), schema, entityType,
							baseAlias, keyColumn, searchDaoCtx, SearchOperatorType.AND.toString());
					break;
				case FROM_TO:
					appendWhereClauseForSearchTypeFromTo(sql, field, searchFilter.getValues(), schema, entityType,
							baseAlias, keyColumn, searchDaoCtx);
					break;
				case IS_NULL:
					appendWhereClauseForSearchTypeIsNull(sql, field, searchFilter.getValues(), schema, entityType,
							baseAlias, keyColumn, searchDaoCtx);
					break;
				case NOT_NULL:
					appendWhereClauseForSearchTypeNotNull(sql, field, searchFilter.getValues(), schema, entityType,
							baseAlias, keyColumn, searchDaoCtx);
					break;
				case ANY_WORDS:
					appendWhereClauseForSearchTypeAllWords(sql, field, searchFilter.getValues(), schema, entityType,
							baseAlias, keyColumn, searchDaoCtx, SearchOperatorType.OR.toString());
					break;
				default:
					break;
				}
			} else {
				// the lock user is matched in the join clause
				sql.append("1=1");
			}
		} else if (DBField.FORM_CONFIG_FORM_AGENCY_CD.equals(filterField)
				|| DBField.FORM_CONFIG_FORM_TYPE_CD.equals(filterField)
				|| DBField.FORM_CONFIG_FORM_COUNTRY_CD.equals(filterField)) {
			// The filter's own field definition gets the type of the matching DBField constant, so
			// getFormattedFieldName formats the form_config column by that type.
			filterField.setFieldType(FieldType.VARCHAR);
			
			if (DBField.FORM_CONFIG_FORM_AGENCY_CD.equals(filterField)) {
				filterField.setFieldType(DBField.FORM_CONFIG_FORM_AGENCY_CD.getFieldType());
			} else if (DBField.FORM_CONFIG_FORM_TYPE_CD.equals(filterField)) {
				filterField.setFieldType(DBField.FORM_CONFIG_FORM_TYPE_CD.getFieldType());
			} else if (DBField.FORM_CONFIG_FORM_COUNTRY_CD.equals(filterField)) {
				filterField.setFieldType(DBField.FORM_CONFIG_FORM_COUNTRY_CD.getFieldType());
			}

			// With a null opType the exists subquery follows the opening " (" directly.
			appendWhereClauseForFormConfigSearch(sql, filterField, searchFilter.getValues(), schema, entityType,
					baseAlias, searchFilter, keyColumn, searchDaoCtx, null);
		}
		// The field could be from a different entity type. We try them all
		// and find the first match.
		else if ((field = SearchDaoContext.CASE_CONTEXT.getField(filterField)) != null) {
			// As in the list path, contexts are tried in the order CASE, INCIDENT, PARTY, REPORT,
			// EFILE, and the first that knows the field decides the related entity.
			appendWhereClauseForCrossEntitySearch(sql, field, searchFilter.getValues(), schema, entityType, baseAlias,
					EntityType.CASE, searchFilter, keyColumn, searchDaoCtx, null);
		} else if ((field = SearchDaoContext.INCIDENT_CONTEXT.getField(filterField)) != null) {
			appendWhereClauseForCrossEntitySearch(sql, field, searchFilter.getValues(), schema, entityType, baseAlias,
					EntityType.INCIDENT, searchFilter, keyColumn, searchDaoCtx, null);
		} else if ((field = SearchDaoContext.PARTY_CONTEXT.getField(filterField)) != null) {
			appendWhereClauseForCrossEntitySearch(sql, field, searchFilter.getValues(), schema, entityType, baseAlias,
					EntityType.PARTY, searchFilter, keyColumn, searchDaoCtx, null);
		} else if ((field = SearchDaoContext.REPORT_CONTEXT.getField(filterField)) != null) {
			appendWhereClauseForCrossEntitySearch(sql, field, searchFilter.getValues(), schema, entityType, baseAlias,
					EntityType.RR, searchFilter, keyColumn, searchDaoCtx, null);
		} else if ((field = SearchDaoContext.EFILE_CONTEXT.getField(filterField)) != null) {
			appendWhereClauseForCrossEntitySearch(sql, field, searchFilter.getValues(), schema, entityType, baseAlias,
					EntityType.EFILE, searchFilter, keyColumn, searchDaoCtx, null);
		} else {
			throw new InvalidSearchFilterException(searchFilter);
		}

		// The security check sits inside each leaf's parentheses, so every branch of an OR group
		// carries it on its own.
		appendSecurityCheck(sql, schema, entityType, baseAlias);

		sql.append(") ");
	}

	private void appendWhereClauseForCrossEntitySearch(StringBuilder where, FieldDefinition field, List<Object> values,
			String schema, EntityType entityType, String baseAlias, EntityType otherTable, SimpleSearchFilter filter,
			String keyColumn, SearchDaoContext searchDaoCtx, SearchOperatorType opType) {

		/*
		 * Restricts this table by a condition on a related table through an
		 * exists sub query.
		 */

		StringBuilder localWhere = new StringBuilder();

		// append the where filter to apply to the other table
		String otherAlias = "e2";
		// The condition is built against the related table under alias e2; the helpers it calls
		// resolve static versus UDF storage with the related entity's context.
		String otherKeyColumn = otherTable.getKeyFieldName();

		switch (filter.getType()) {
		case EQUAL:
			appendWhereClauseForSearchTypeEqual(localWhere, field, filter.getValues(), schema, otherTable, otherAlias,
					otherKeyColumn, searchDaoCtx, "in");
			break;
		case NOT_EQUAL:
			appendWhereClauseForSearchTypeEqual(localWhere, field, filter.getValues(), schema, otherTable, otherAlias,
					otherKeyColumn, searchDaoCtx, "not in");
			break;
		case ALL_WORDS:
			// the text field might contain multiple words in a search, so
			// change value to a list
			if (filter.getValues().size() == 1) {
				String[] words = filter.getValues().get(0).toString().split("\\s+");
				values = new ArrayList<Object>();
				for (String v : words) {
					values.add(v);
				}
				filter.setValues(values);
			}
			appendWhereClauseForSearchTypeAllWords(localWhere, field, filter.getValues(), schema, otherTable, otherAlias,
					otherKeyColumn, searchDaoCtx, SearchOperatorType.AND.toString());
			break;
		case FROM_TO:
			appendWhereClauseForSearchTypeFromTo(localWhere, field, filter.getValues(), schema, otherTable, otherAlias,
					otherKeyColumn, searchDaoCtx);
			break;
		case IS_NULL:
			appendWhereClauseForSearchTypeIsNull(localWhere, field, filter.getValues(), schema, otherTable, otherAlias,
					otherKeyColumn, searchDaoCtx);
			break;
		case NOT_NULL:
			appendWhereClauseForSearchTypeNotNull(localWhere, field, filter.getValues(), schema, otherTable,
					otherAlias, otherKeyColumn, searchDaoCtx);
			break;
		case ANY_WORDS:
			appendWhereClauseForSearchTypeAllWords(localWhere, field, filter.getValues(), schema, otherTable,
					otherAlias, otherKeyColumn, searchDaoCtx, SearchOperatorType.OR.toString());
			break;
		default:
			break;
		}

		// Join to the alternate table
		// to determine join, check the entityTypes to figure out the
		// intersection table
		String joinType = determineEntityCrossJoin(entityType, otherTable);

		// Case-Incident links by case_rk. For Parent-to-Report the report's parent_object_rk must
		// equal the base key and its parent_object_nm the base entity's pointer tag;
		// Report-to-Parent mirrors this from the report side; Report-Efile links both tables by
		// efile_rk.
		if (CASE_INCIDENT_JOIN == joinType) {
			where.append(opType == null ? "" : " " + opType);
			where.append(" exists (");
			where.append("select 1 from " + schema + "." + otherTable.getLiveTableName() + " " + otherAlias);
			where.append(" where " + baseAlias + ".case_rk = " + otherAlias + ".case_rk");
		} else if (OBJ_X_SUBJECT_JOIN == joinType) {

			// Determine if we need to join to a special entity x object table.
			String joinAlias = "j";
			// Party links go through a linking table: case_x_party when either side is CASE,
			// otherwise incident_x_party, matched on the base key and the related key.
			String joinTable = (entityType == EntityType.CASE || otherTable == EntityType.CASE ? "case_x_party"
					: "incident_x_party");

			where.append(opType == null ? "" : " " + opType);
			where.append(" exists (");
			where.append("select 1 from " + schema + "." + otherTable.getLiveTableName() + " " + otherAlias);
			where.append(", " + schema + "." + joinTable + " " + joinAlias);
			where.append(" where " + baseAlias + "." + keyColumn + " = " + joinAlias + "." + keyColumn);
			where.append(" and " + joinAlias + "." + otherKeyColumn + " = " + otherAlias + "." + otherKeyColumn);
		} else if (OBJ_TO_REPORT_JOIN == joinType) {
			where.append(opType == null ? "" : " " + opType);
			where.append(" exists (");
			where.append("select 1 from " + schema + "." + otherTable.getLiveTableName() + " " + otherAlias);
			where.append(" where " + baseAlias + "." + keyColumn + " = " + otherAlias + ".parent_object_rk ");
			where.append(" and " + otherAlias + ".parent_object_nm = '" + entityType.getPointerTag() + "'");
		} else if (REPORT_TO_PARENT_JOIN == joinType) {

			where.append(opType == null ? "" : " " + opType);
			where.append(" exists (");
			where.append("select 1 from " + schema + "." + otherTable.getLiveTableName() + " " + otherAlias);
			where.append(" where " + baseAlias + ".parent_object_rk = " + otherAlias + "." + otherTable.getKeyFieldName());
			where.append(" and " + baseAlias + ".parent_object_nm = '" + otherTable.getPointerTag() + "'");
		} else if (REPORT_EFILE_JOIN == joinType) {
			where.append(opType == null ? "" : " " + opType);
			where.append(" exists (");
			where.append("select 1 from " + schema + "." + otherTable.getLiveTableName() + " " + otherAlias);
			where.append(" where " + baseAlias + ".efile_rk = " + otherAlias + ".efile_rk");
		} else {
			String pattern = "Unable to search / filter {0} with field {1}";

			Object[] args = { entityType.name(), field.getQualifiedFieldName() };

			String msg = MessageFormat.format(pattern, args);
			logger.error(msg);
		}

		// The local condition is a further condition of the exists sub query.
		if (localWhere.length() > 0) {
			where.append(" and ");
			where.append(localWhere);
		}

		// close the where clause
		where.append(")");
	}

	/**
	 * Restricts reports and e-files through an exists subquery on form_config, joined on
	 * form_config_rk.
	 */
	private void appendWhereClauseForFormConfigSearch(StringBuilder sql, FieldDefinition filterField,
			List<Object> values, String schema, EntityType entityType, String baseAlias,
			SimpleSearchFilter searchFilter, String keyColumn, SearchDaoContext searchDaoCtx, SearchOperatorType opType) {
		/*
		 * Join this table to the form_config table to search by Report Form
		 * Agency_cd, type_cd or country_cd
		 */
		StringBuilder localWhere = new StringBuilder();

		// append the where filter to apply to the other table
		String otherAlias = "e2";
		// Every condition below opens with this word, so the local text can follow the join
		// condition of the exists directly.
		String conjuction = "and";

		// Formatted by field type against alias e2, e.g. a VARCHAR column becomes
		// lower(e2.<column>).
		String formattedFieldName = getFormattedFieldName(filterField, otherAlias);
		String fieldName = "";
		switch (searchFilter.getType()) {
		case EQUAL:
			// Values go into an in-list split into groups of 1000 and are lowercased for VARCHAR,
			// matching the lower() column.
			localWhere.append(" " + conjuction + " ");
			appendWhereInClause(localWhere, formattedFieldName, filterField, values, "in");
			break;
		case NOT_EQUAL:
			localWhere.append(" " + conjuction + " ");
			appendWhereInClause(localWhere, formattedFieldName, filterField, values, "not in");
			break;
		case ALL_WORDS:
			localWhere.append(" " + conjuction + " ");
			// Assign string value of field that contains words to search
			fieldName = otherAlias + "." + filterField.getFieldName();
			localWhere.append(getLikeWordSqlString(fieldName, values, SearchOperatorType.AND.toString()));
			break;
		case IS_NULL:
			localWhere.append(" " + conjuction + " ");
			localWhere.append(formattedFieldName + "is null");
			break;
		case NOT_NULL:
			localWhere.append(" " + conjuction + " ");
			localWhere.append(formattedFieldName + "is not null");
			break;
		case ANY_WORDS:
			localWhere.append(" " + conjuction + " ");
			// Assign string value of field that contains words to search
			fieldName = otherAlias + "." + filterField.getFieldName();
			localWhere.append(getLikeWordSqlString(fieldName, values, SearchOperatorType.OR.toString()));
			break;
		default:
			break;
		}

		// only reports and e-files reference the form configuration
		if (EntityType.RR == entityType || EntityType.EFILE == entityType) {
			// On the list path opType is AND and supplies the leading conjunction; on the tree
			// path it is null.
			if (opType != null) {
				sql.append(" ").append(opType);
			}

			sql.append(" exists (");
			// The subquery ties the form_config row to the searched entity by form_config_rk
			// before the local condition narrows it.
			sql.append("select 1 from " + schema + ".form_config " + otherAlias);
			sql.append(" where " + baseAlias + ".form_config_rk = " + otherAlias + ".form_config_rk");
		} else {
			String pattern = "Unable to search / filter {0} with field {1}";

			Object[] args = { entityType.name(), filterField.getQualifiedFieldName() };

			String msg = MessageFormat.format(pattern, args);
			logger.error(msg);
		}

		// the local condition already starts with its conjunction
		if (localWhere.length() > 0) {
			sql.append(localWhere);
		}

		// close the where clause
		sql.append(")");

	}

	/**
	 * A static column tests "is not null" directly. A UDF needs an exists over its UDF table,
	 * since the value is not on the entity row.
	 */
	private void appendWhereClauseForSearchTypeNotNull(StringBuilder sql, FieldDefinition field, List<?> values,
			String schema, EntityType entityType, String baseAlias, String keyColumn, SearchDaoContext searchDaoCtx) {
		DBProduct db = getDatabaseProduct();
		// The context comes from entityType, which on cross-entity calls is the related entity, so
		// its table and alias are used.
		if (SearchDaoContext.forEntityType(entityType).isStaticField(field)) {
			String fieldName = baseAlias + "." + field.getFieldName();
			sql.append(fieldName + " is not null ");
		} else {
			sql.append(" exists (");
			sql.append("select 1");
			sql.append(" from " + getUDFTableName(schema, entityType, field) + " x");
			sql.append(" where " + baseAlias + "." + keyColumn + " = x." + keyColumn);
			sql.append(" and " + baseAlias + ".valid_from_dttm = x.valid_from_dttm");
			sql.append(" and x.udf_table_nm = " + db.toSqlStringLiteral(field.getTableName()));
			sql.append(" and x.udf_nm = " + db.toSqlStringLiteral(field.getFieldName()));
			sql.append(" and x.udf_value is not null");
			sql.append(")");
		}
	}

	/**
	 * A static column tests "is null" directly.
	 */
	private void appendWhereClauseForSearchTypeIsNull(StringBuilder sql, FieldDefinition field, List<?> values,
			String schema, EntityType entityType, String baseAlias, String keyColumn, SearchDaoContext searchDaoCtx) {
		DBProduct db = getDatabaseProduct();
		if (SearchDaoContext.forEntityType(entityType).isStaticField(field)) {
			String fieldName = baseAlias + "." + field.getFieldName();
			sql.append(fieldName + " is null ");
		} else {
			// For a UDF this matches entities with no value row for the field, or whose rows all
			// hold null.
			sql.append(" not exists (");
			sql.append("select 1");
			sql.append(" from " + getUDFTableName(schema, entityType, field) + " x");
			sql.append(" where " + baseAlias + "." + keyColumn + " = x." + keyColumn);
			sql.append(" and " + baseAlias + ".valid_from_dttm = x.valid_from_dttm");
			sql.append(" and x.udf_table_nm = " + db.toSqlStringLiteral(field.getTableName()));
			sql.append(" and x.udf_nm = " + db.toSqlStringLiteral(field.getFieldName()));
			sql.append(" and x.udf_value is not null");
			sql.append(")");
		}
	}

	/**
	 * Range test for numbers, dates and timestamps only. It needs exactly two values with at least
	 * one non-null; a null bound leaves that side open.
	 */
	private void appendWhereClauseForSearchTypeFromTo(StringBuilder sql, FieldDefinition fd, List<?> values,
			String schema, EntityType entityType, String baseAlias, String keyColumn, SearchDaoContext searchDaoCtx) {
		DBProduct db = getDatabaseProduct();
		FieldDefinition field = SearchDaoContext.forEntityType(entityType).getField(fd);
		// Anything but BIGINT, DOUBLE, TIMESTAMP or DATE is rejected, so text ranges never reach
		// the lowercasing formatter.
		if (!FieldType.BIGINT.equals(field.getFieldType()) && !FieldType.DOUBLE.equals(field.getFieldType())
				&& !FieldType.TIMESTAMP.equals(field.getFieldType()) && !FieldType.DATE.equals(field.getFieldType())) {
			throw new InvalidSearchFilterException(field, SearchFilterType.FROM_TO, values);
		} else if (values.size() != 2) {
			throw new InvalidSearchFilterException(field, SearchFilterType.FROM_TO, values);
		}

		// Both bounds null would add no condition, so it is rejected as well.
		if ((values.get(0) == null) && (values.get(1) == null)) {
			throw new InvalidSearchFilterException(field, SearchFilterType.FROM_TO, values);
		}

		Object fromValue = values.get(0);
		Object toValue = values.get(1);

		// For example values [10, null] on a BIGINT column give "e.<col> >= 10", and [null, 20]
		// give "e.<col> <= 20".
		if (SearchDaoContext.forEntityType(entityType).isStaticField(field)) {
			if (fromValue != null) {
				sql.append(
						getFormattedFieldName(field, baseAlias) + " >= " + getSqlStringValue(field.getFieldType(), fromValue));
			}
			if (fromValue != null && toValue != null) {
				sql.append(" and ");
			}
			if (toValue != null) {
				sql.append(
						getFormattedFieldName(field, baseAlias) + " <= " + getSqlStringValue(field.getFieldType(), toValue));
			}
		} else {
			// For a UDF the same bounds test x.udf_value inside an exists over the matching UDF
			// row.
			sql.append(" exists (");
			sql.append("select 1");
			sql.append(" from " + getUDFTableName(schema, entityType, field) + " x");
			sql.append(" where " + baseAlias + "." + keyColumn + " = x." + keyColumn);
			sql.append(" and " + baseAlias + ".valid_from_dttm = x.valid_from_dttm");
			sql.append(" and x.udf_table_nm = " + db.toSqlStringLiteral(field.getTableName()));
			sql.append(" and x.udf_nm = " + db.toSqlStringLiteral(field.getFieldName()));
			if (fromValue != null) {
				sql.append(" and " + getFormattedFieldName(field.getFieldType(), "x.udf_value") + " >= "
						+ getSqlStringValue(field.getFieldType(), fromValue));
			}
			if (toValue != null) {
				sql.append(" and " + getFormattedFieldName(field.getFieldType(), "x.udf_value") + " <= "
						+ getSqlStringValue(field.getFieldType(), toValue));
			}
			sql.append(")");
		}
	}

	/**
	 * Matches words with LIKE, directly on a static column or inside an exists over the UDF value.
	 * The conjunction string decides whether all or any words must match.
	 */
	private void appendWhereClauseForSearchTypeAllWords(StringBuilder sql, FieldDefinition field, List<?> values,
			String schema, EntityType entityType, String baseAlias, String keyColumn, SearchDaoContext searchDaoCtx,
			String conjuction) throws InvalidSearchFilterException {

		DBProduct db = getDatabaseProduct();

		if (!FieldType.VARCHAR.equals(field.getFieldType()) && (values.size() != 1)) {
			throw new InvalidSearchFilterException(field, SearchFilterType.ALL_WORDS, values);
		}

		// The static check uses the context of entityType, which is the related entity on
		// cross-entity calls.
		if (SearchDaoContext.forEntityType(entityType).isStaticField(field)) {
			String fieldName = baseAlias + "." + field.getFieldName();
			sql.append(getLikeWordSqlString(fieldName, values, conjuction));
		} else {
			sql.append(" exists (");
			sql.append("select 1");
			sql.append(" from " + getUDFTableName(schema, entityType, field) + " x");
			sql.append(" where " + baseAlias + "." + keyColumn + " = x." + keyColumn);
			sql.append(" and " + baseAlias + ".valid_from_dttm = x.valid_from_dttm");
			sql.append(" and x.udf_table_nm = " + db.toSqlStringLiteral(field.getTableName()));
			sql.append(" and x.udf_nm = " + db.toSqlStringLiteral(field.getFieldName()));
			sql.append(" and " + getLikeWordSqlString("x.udf_value", values, conjuction));
			sql.append(")");
		}
	}

	/**
	 * Static columns get an in-list on the formatted column; user-defined fields get the same list
	 * inside an exists on the UDF table.
	 */
	private void appendWhereClauseForSearchTypeEqual(StringBuilder sql, FieldDefinition field, List<?> values,
			String schema, EntityType entityType, String alias, String keyColumn, SearchDaoContext searchDaoCtx,
			String inFlag) throws InvalidSearchFilterException {
		// The static check uses the context for entityType rather than searchDaoCtx, so
		// cross-entity calls resolve storage against the related entity.
		if (SearchDaoContext.forEntityType(entityType).isStaticField(field)) {
			appendWhereInClause(sql, getFormattedFieldName(field, alias), field, values, inFlag);
		} else {
			appendWhereInClauseForUdfs(sql, field, values, schema, entityType, alias, keyColumn, inFlag);
		}
	}

	/**
	 * The in or not-in test is applied to the UDF value inside an exists. With "not in" an entity
	 * still needs a UDF row for the field, so entities without one are not matched.
	 */
	private void appendWhereInClauseForUdfs(StringBuilder sql, FieldDefinition field, List<?> values, String schema,
			EntityType entityType, String alias, String keyColumn, String inFlag) {
		DBProduct db = getDatabaseProduct();

		// The exists is tied to the entity row by key and valid_from_dttm, and to the field by UDF
		// table name and field name.
		sql.append(" exists (");
		sql.append("select 1");
		sql.append(" from " + getUDFTableName(schema, entityType, field) + " x");
		sql.append(" where " + alias + "." + keyColumn + " = x." + keyColumn);
		sql.append(" and " + alias + ".valid_from_dttm = x.valid_from_dttm");
		sql.append(" and x.udf_table_nm = " + db.toSqlStringLiteral(field.getTableName()));
		sql.append(" and x.udf_nm = " + db.toSqlStringLiteral(field.getFieldName()));
		sql.append(" and ");

		// The UDF value is formatted by field type, so a VARCHAR value is compared lowercased
		// against lowercased inputs.
		appendWhereInClause(sql, getFormattedFieldName(field.getFieldType(), "x.udf_value"), field, values, inFlag);

		sql.append(")");
	}

	// BE_CAREFUL
	// TODO if refactoring this function, please modify the similar function
	// called "getDynamicJoinClause", for sure.
	private String getJoinClause(StringBuilder joinClause, SearchFilter searchFilter, String schema,
			EntityType entityType, String baseAlias, String keyColumn, GridSortInfo sortInfo,
			List<String> sortRefTableNames, SearchDaoContext searchDaoCtx) {
		// Joins for the tree path: lock joins from the filters anywhere in the tree, then a lock
		// join for sorting if needed, then the sort-column joins once at the top level.
		List<FieldDefinition> sortFields = new ArrayList<>();
		if (sortInfo != null && !sortInfo.isEmpty()) {
			for (ColumnSortInfo csi : sortInfo) {
				sortFields.add(searchDaoCtx.getField(new FieldDefinition(entityType.name(), csi.getColumnId())));
			}
		}

		// The sort fields are gathered before this check, but no SQL is written for a null filter.
		if (searchFilter == null) {
			throw new RuntimeException("SearchFilter is null");
		}

		boolean joinedWithLockTable = false;
		CompositeSearchFilter csf = null;
		if (searchFilter instanceof CompositeSearchFilter) {
			csf = (CompositeSearchFilter) searchFilter;
			List<Object> childFilters = csf.getChildren();
			for (int i = 0; i < childFilters.size(); i++) {
				// Nested composites add their joins to the same buffer, so every table alias must
				// stay unique across the whole filter tree; the sort joins are added once, below.
				if (childFilters.get(i) instanceof CompositeSearchFilter) {
					// Nested composites get null sort arguments, so only the outermost call adds
					// sort joins.
					getJoinClause(joinClause, (CompositeSearchFilter) childFilters.get(i), schema, entityType, baseAlias,
							keyColumn, null, null, searchDaoCtx);
				} else if (childFilters.get(i) instanceof BasicSearchFilter) {
					getJoinClauseForBasicSearchFilter(joinClause, (BasicSearchFilter) childFilters.get(i), schema,
							entityType, baseAlias, keyColumn, sortInfo, sortRefTableNames, searchDaoCtx,
							joinedWithLockTable);
				}
			}
		} else if (searchFilter instanceof BasicSearchFilter) {
			getJoinClauseForBasicSearchFilter(joinClause, searchFilter, schema, entityType, baseAlias, keyColumn, sortInfo,
					sortRefTableNames, searchDaoCtx, joinedWithLockTable);
		}

		// Only add the left outer join on ECM_ENTITY_LOCK table if we haven't
		// already added
		// it to join in the search criteria above, and it will be needed to
		// sort on lock_user_id.
		if (joinClause.indexOf("ECM_ENTITY_LOCK lck") < 0 && !sortFields.isEmpty() && containsLockByUserField(sortFields, entityType)) {
			// Left outer, so entities without a lock row still appear and sort by a null lock
			// user.
			joinClause.append(" left outer join " + schema + ".ECM_ENTITY_LOCK lck");
			joinClause.append(" on lck.entity_rk = " + baseAlias + "." + keyColumn);
			joinClause.append(" and lck.entity_nm = '" + entityType.name() + "' ");
			joinedWithLockTable = true;
		}

		for (int i = 0; i < sortFields.size(); i++) {
			FieldDefinition sortField = sortFields.get(i);
			String sortRefTableName = (sortRefTableNames == null ? null : sortRefTableNames.get(i));

			// Position i gives aliases rtv(i+1) and udfv(i+1), matching getDynamicOrderByClause
			// for the same sortInfo.
			getJoinClauseForSortField(joinClause, searchFilter, schema, entityType, baseAlias, keyColumn, sortInfo,
					sortRefTableName, searchDaoCtx, sortField, i);
		}

		return joinClause.toString();
	}

	/**
	 * Writes the joins for one sort column; the code is the same as in getDynamicJoinClause, but a
	 * sort column that no context knows is skipped here.
	 */
	private void getJoinClauseForSortField(StringBuilder joinClause, SearchFilter searchFilter, String schema,
			EntityType entityType, String baseAlias, String keyColumn, GridSortInfo sortInfo, String sortRefTableName,
			SearchDaoContext searchDaoCtx, FieldDefinition sortField, int i) {
		DBProduct db = getDatabaseProduct();
		// An unknown sort column resolves to null and gets no join; getDynamicOrderByClause
		// likewise leaves it out.
		if (sortField != null) {
			// only text and boolean fields are sorted by reference table values
			if (sortField.getFieldType() != FieldType.VARCHAR && sortField.getFieldType() != FieldType.BOOLEAN) {
				sortRefTableName = null;
			}
			// A static column needs a join only when a reference table is named.
			if (searchDaoCtx.isStaticField(sortField)) {
				if (sortRefTableName != null) {
					String alias = "rtv" + (i + 1);
					joinClause.append(" left outer join " + schema + ".ref_table_value " + alias);
					joinClause.append(" on " + alias + ".ref_table_nm = " + db.toSqlStringLiteral(sortRefTableName));
					joinClause.append(" and " + baseAlias + "." + sortField.getFieldName() + " = " + alias + ".value_cd");
				}
			} else {
				// A UDF sort column is always joined, even without a reference table, because its
				// value is not on the entity row.
				String alias = "udfv" + (i + 1);
				joinClause.append(" left outer join " + getUDFTableName(schema, entityType, sortField) + " " + alias);
				joinClause.append(" on " + baseAlias + "." + keyColumn + " = " + alias + "." + keyColumn);
				joinClause.append(" and " + baseAlias + ".valid_from_dttm = " + alias + ".valid_from_dttm");
				joinClause.append(" and " + alias + ".udf_table_nm = " + db.toSqlStringLiteral(sortField.getTableName()));
				joinClause.append(" and " + alias + ".udf_nm = " + db.toSqlStringLiteral(sortField.getFieldName()));
				joinClause.append(" and " + alias + ".row_no = 1");
				if (sortRefTableName != null) {
					String rtvAlias = "rtv" + (i + 1);
					joinClause.append(" left outer join " + schema + ".ref_table_value " + rtvAlias);
					joinClause.append(" on " + rtvAlias + ".ref_table_nm = " + db.toSqlStringLiteral(sortRefTableName));
					joinClause.append(" and " + alias + ".udf_value = " + rtvAlias + ".value_cd");
				}
			}
		}
	}

	/**
	 * Adds the lock-table join for a single active lock-user filter.
	 */
	private void getJoinClauseForBasicSearchFilter(StringBuilder joinClause, SearchFilter searchFilter, String schema,
			EntityType entityType, String baseAlias, String keyColumn, GridSortInfo sortInfo,
			List<String> sortRefTableNames, SearchDaoContext searchDaoCtx, boolean joinedWithLockTable) {
		// Callers pass only BasicSearchFilter values here, so the cast to SimpleSearchFilter is
		// assumed to hold.
		SimpleSearchFilter ssf = (SimpleSearchFilter) searchFilter;
		if (!ssf.isActive()) {
			return;
		}

		FieldDefinition field = searchDaoCtx.getField(ssf.getFieldDefinition());

		// The inner join restricts to entities of this type locked by the user in the filter
		// value; getBasicWhereClause then writes "1=1" for this filter.
		if (field != null && isLockByUserField(field, entityType)) {
			joinClause.append(" inner join " + schema + ".ECM_ENTITY_LOCK lck");
			joinClause.append(" on lck.entity_rk = " + baseAlias + "." + keyColumn);
			joinClause.append(" and lck.entity_nm = '" + entityType.name() + "' ");
			joinClause.append(" and lck.lock_user_id = " + getDatabaseProduct().toSqlStringLiteral((String) ssf.getValue()));
			// getJoinClause sees this join in the clause itself and adds no second one for sorting.
			joinedWithLockTable = true;
		}
	}
}
