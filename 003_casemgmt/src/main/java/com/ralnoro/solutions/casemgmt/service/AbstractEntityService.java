/*
 * Reads, creates and saves the entities of one type with plain JDBC against the type's live table.
 * Reads join ECM_ENTITY_LOCK for the lock user, then UserDefinedFieldValueDao adds the
 * user-defined values. getStaticFieldDefinitionMap fills two fields once per service: the column
 * map that reads use, and the liveFields set that saveEntity and updateFields write through. Both
 * of those methods call it before touching liveFields. Every table name passes through table,
 * which prefixes the schema from the metadata repository. The search service orders entities by
 * criteria.
 */
package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.solutions.casemgmt.dao.UserDefinedFieldValueDao;
import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.EntityRelationship;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.domain.FieldDefinition;
import com.ralnoro.solutions.casemgmt.domain.FieldType;
import com.ralnoro.solutions.casemgmt.exception.OptimisticLockException;
import com.ralnoro.solutions.casemgmt.domain.NaturalKey;
import com.ralnoro.solutions.casemgmt.domain.SearchField;
import com.ralnoro.solutions.casemgmt.search.SimpleSearchFilter;
import com.ralnoro.solutions.casemgmt.util.SecurityUtil;
import com.ralnoro.solutions.cpb.web.datagrid.GridSortInfo;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Reads the entities of one type from their live table (the current version of each), with the
 * user who locks each (ECM_ENTITY_LOCK) and their user-defined field values. The static fields are
 * the columns of the live table and view and the lock user; the user-defined fields those of UDF_DEF.
 */
public abstract class AbstractEntityService<T extends BaseEntity> implements EntityServiceInterface<T> {

	/** The field that carries the user who locks the entity. */
	public static final String LOCK_USER_ID = "LOCK_USER_ID";

	/**
	 * Supplies the table names, key column, sequence name and entity name that every statement
	 * here is built from.
	 */
	protected final EntityType entityType;

	protected final JdbcTemplate jdbcTemplate;

	protected final UserDefinedFieldValueDao userDefinedFieldValueDao;

	/**
	 * Built lazily and then kept. Each definition maps to itself, and reads look it up with a key
	 * built only from the table and column name.
	 */
	private Map<FieldDefinition, FieldDefinition> staticFieldDefinitionMap;

	/** The static fields that are columns of the live table (the others are derived or the lock user). */
	private Set<FieldDefinition> liveFields;

	protected AbstractEntityService(EntityType entityType, DataSource dataSource,
			UserDefinedFieldValueDao userDefinedFieldValueDao) {
		this.entityType = entityType;
		this.jdbcTemplate = new JdbcTemplate(dataSource);
		this.userDefinedFieldValueDao = userDefinedFieldValueDao;
	}

	/**
	 * @return a new, empty entity of the service's type
	 */
	protected abstract T newEntity();

	@Override
	public T getEntity(long key, boolean checkPermissions) {
		// Goes through the batch read, so this returns null both when the key has no live row and
		// when the permission check hides it.
		List<T> entities = getEntities(Collections.singletonList(Long.valueOf(key)), checkPermissions);
		return entities.isEmpty() ? null : entities.get(0);
	}

	@Override
	public List<T> getEntities(Collection<Long> keys, boolean checkPermissions) {
		// Rows are collected by key. The result order is rebuilt from keys below, so the order of
		// the query's rows does not matter.
		final Map<Long, T> byKey = new LinkedHashMap<Long, T>();
		// The early return avoids emitting "in ()", which is not valid SQL.
		if (keys.isEmpty()) {
			return new ArrayList<T>();
		}
		List<Object> args = new ArrayList<Object>();
		String keyColumn = entityType.getKeyFieldName();
		// With two keys the statement ends "where e.<key> in (?, ?)". The args hold the entity
		// name followed by both keys, in the order the marks appear.
		StringBuilder sql = new StringBuilder("select e.*, l.lock_user_id as ").append(LOCK_USER_ID.toLowerCase())
				.append(" from ").append(table(entityType.getLiveTableName())).append(" e left join ")
				.append(table("ECM_ENTITY_LOCK")).append(" l on l.entity_rk = e.").append(keyColumn)
				.append(" and l.entity_nm = ? where e.").append(keyColumn).append(" in (");
		// The entity_nm mark comes before the key marks in the SQL, so its argument must be added
		// first.
		args.add(entityType.name());
		appendMarks(sql, args, keys);
		sql.append(")");
		// Appended after the closing parenthesis, so the group condition is ANDed with the key
		// list.
		appendPermissionCheck(sql, args, "e." + keyColumn, checkPermissions);

		final Map<FieldDefinition, FieldDefinition> fields = getStaticFieldDefinitionMap();
		jdbcTemplate.query(sql.toString(), new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				T entity = newEntity();
				ResultSetMetaData meta = rs.getMetaData();
				// Each result column label is upper-cased and qualified with the default table
				// name before the lookup. Columns that are not static fields are skipped, and the
				// lock_user_id alias matches the LOCK_USER_ID field.
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					FieldDefinition field = fields.get(new FieldDefinition(entityType.getDefaultTableName(),
							meta.getColumnLabel(i).toUpperCase()));
					if (field != null) {
						entity.setField(field, toFieldValue(field.getFieldType(), rs.getObject(i)));
					}
				}
				// If the lock join yields several rows for one key, the last row replaces the
				// earlier ones.
				byKey.put(entity.getKey(), entity);
			}
		}, args.toArray());

		List<T> entities = new ArrayList<T>();
		// Walking the caller's keys restores their order and drops keys with no row. A key given
		// twice yields the same entity instance twice.
		for (Long key : keys) {
			T entity = byKey.get(key);
			if (entity != null) {
				entities.add(entity);
			}
		}
		// User-defined values are loaded in one call, and only for the entities that survived the
		// read.
		userDefinedFieldValueDao.getUDFValues(entities);
		return entities;
	}

	/**
	 * The columns of the live table, then the derived columns that only the entity's view
	 * (&lt;NAME&gt;_VIEW) has, then the lock user.
	 */
	@Override
	public synchronized Map<FieldDefinition, FieldDefinition> getStaticFieldDefinitionMap() {
		// Runs once under the service's lock. The live table is read first and the view second.
		// Schema and table are passed in lower case, so they only match names stored in lower case
		// in information_schema.
		if (staticFieldDefinitionMap == null) {
			Map<FieldDefinition, FieldDefinition> map = new LinkedHashMap<FieldDefinition, FieldDefinition>();
			Set<FieldDefinition> live = new HashSet<FieldDefinition>();
			for (String table : new String[] { entityType.getLiveTableName(), entityType.getDefaultTableName() + "_VIEW" }) {
				for (Map<String, Object> column : jdbcTemplate.queryForList("select column_name, data_type, "
						+ "character_maximum_length from information_schema.columns where table_schema = ? "
						+ "and table_name = ? order by ordinal_position", getSchema().toLowerCase(), table.toLowerCase())) {
					// character_maximum_length is null for non-character types, so those fields
					// get no length.
					Number length = (Number) column.get("character_maximum_length");
					FieldDefinition field = new FieldDefinition(entityType.getDefaultTableName(),
							((String) column.get("column_name")).toUpperCase(), toFieldType((String) column.get("data_type")),
							length == null ? null : Integer.valueOf(length.intValue()));
					// The first definition wins. A column that the view repeats keeps the live
					// table's type and length, and only columns that exist only in the view are
					// added.
					if (!map.containsKey(field)) {
						map.put(field, field);
					}
					// Only live-table columns are collected here, which is what limits saveEntity
					// and updateFields to real columns.
					if (table.equals(entityType.getLiveTableName())) {
						live.add(field);
					}
				}
			}
			// Added last and never put in liveFields, so saves never write the lock user.
			FieldDefinition lockUser = new FieldDefinition(entityType.getDefaultTableName(), LOCK_USER_ID,
					FieldType.VARCHAR, Integer.valueOf(60));
			map.put(lockUser, lockUser);
			// Until this line runs, liveFields is null. Code that reads it must call this method
			// first.
			liveFields = live;
			// Callers share the cached map, so it is wrapped to keep them from changing it.
			staticFieldDefinitionMap = Collections.unmodifiableMap(map);
		}
		return staticFieldDefinitionMap;
	}

	@Override
	public Map<FieldDefinition, FieldDefinition> getUserDefinedFieldDefinitionMap() {
		// Not cached: each call queries UDF_DEF again. FieldType.valueOf throws
		// IllegalArgumentException for a type name the enum lacks.
		Map<FieldDefinition, FieldDefinition> map = new LinkedHashMap<FieldDefinition, FieldDefinition>();
		for (Map<String, Object> row : jdbcTemplate.queryForList("select udf_table_nm, udf_nm, udf_type_nm, "
				+ "max_char_cnt from " + table("UDF_DEF") + " where entity_nm = ? order by udf_table_nm, udf_nm",
				entityType.name())) {
			Number length = (Number) row.get("max_char_cnt");
			// These definitions are qualified with the UDF table name, not the entity's default
			// table name.
			FieldDefinition field = new FieldDefinition((String) row.get("udf_table_nm"), (String) row.get("udf_nm"),
					FieldType.valueOf((String) row.get("udf_type_nm")), length == null ? null : Integer.valueOf(length.intValue()));
			map.put(field, field);
		}
		return map;
	}

	@Override
	public T createEntity() {
		// The key is drawn from the schema-qualified <name>_rk_seq. Nothing is stored until
		// saveEntity, so a key that is never saved is simply used up.
		T entity = newEntity();
		entity.setField(entityType.getPrimaryKeyField(), jdbcTemplate.queryForObject("select nextval(?)", Long.class,
				table(entityType.name().toLowerCase() + "_rk_seq")));
		return entity;
	}

	@Override
	public void saveEntity(T entity) throws OptimisticLockException {
		// Makes sure liveFields is filled before the loop below reads it.
		getStaticFieldDefinitionMap();
		String name = entityType.getDefaultTableName();
		FieldDefinition versionField = new FieldDefinition(name, "VERSION_NO");
		// A count query on the live row decides between insert and update.
		boolean stored = isStored(entity.getKey().longValue());
		Number version = (Number) entity.getField(versionField);
		List<String> columns = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		// Defaults for a new row (id = key as text, create time, create user) are set before the
		// column list is built, so the insert writes them.
		if (!stored) {
			if (entity.getId() == null) {
				entity.setField(name + "." + name + "_ID", entity.getKey().toString());
			}
			entity.setCreateTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
			entity.setField(name + ".CREATE_USER_ID", SecurityUtil.getCurrentUserId());
		}
		// VERSION_NO is skipped because the statements handle it themselves. VALID_* columns are
		// skipped, and the primary key is bound separately. liveFields is a HashSet, so column
		// order can vary, but columns and values are filled together and stay aligned.
		for (FieldDefinition field : liveFields) {
			String column = field.getFieldName();
			if (!column.equals("VERSION_NO") && !column.startsWith("VALID_") && !field.equals(entityType.getPrimaryKeyField())) {
				columns.add(column);
				values.add(entity.getField(field));
			}
		}
		String key = entityType.getKeyFieldName();
		// With columns A and B the statement is "insert into s.T (key, A, B) values (?, ?, ?)".
		// The key is put at index 0 of values to match the first mark.
		if (!stored) {
			StringBuilder sql = new StringBuilder("insert into ").append(table(entityType.getLiveTableName())).append(" (")
					.append(key);
			for (String column : columns) {
				sql.append(", ").append(column);
			}
			sql.append(") values (?");
			for (int i = 0; i < columns.size(); i++) {
				sql.append(", ?");
			}
			values.add(0, entity.getKey());
			jdbcTemplate.update(sql.append(")").toString(), values.toArray());
			insertUserGroups(entity);
			// The version is set to 1 in memory without reading it back from the row.
			entity.setField(versionField, Long.valueOf(1));
		} else {
			StringBuilder sql = new StringBuilder("update ").append(table(entityType.getLiveTableName())).append(" set ");
			for (String column : columns) {
				sql.append(column).append(" = ?, ");
			}
			// Optimistic check. An entity read at version 3 updates only while version_no is still
			// 3, sets it to 4, and gets 4 below. If another save already moved it to 4, no row
			// matches and OptimisticLockException is thrown. A null version never matches either.
			sql.append("version_no = version_no + 1 where ").append(key).append(" = ? and version_no = ?");
			// Key and version follow the column values, in the order of the two trailing marks.
			values.add(entity.getKey());
			values.add(version);
			if (jdbcTemplate.update(sql.toString(), values.toArray()) == 0) {
				throw new OptimisticLockException();
			}
			entity.setField(versionField, Long.valueOf(version.longValue() + 1));
		}
	}

	/** @return whether the entity with that key has its live row */
	protected boolean isStored(long key) {
		return jdbcTemplate.queryForObject("select count(*) from " + table(entityType.getLiveTableName()) + " where "
				+ entityType.getKeyFieldName() + " = ?", Integer.class, key).intValue() > 0;
	}

	/** Lets the signed-in user's groups see the new entity. */
	protected void insertUserGroups(T entity) {
		// One row per group of the signed-in user. With no groups no row is written, and
		// permission-checked reads never return the entity.
		for (String group : SecurityUtil.getCurrentUserGroups()) {
			jdbcTemplate.update("insert into " + table(entityType.name() + "_X_USER_GROUP") + " ("
					+ entityType.getKeyFieldName() + ", user_group_nm) values (?, ?)", entity.getKey(), group);
		}
	}

	@Override
	public Long getKey(NaturalKey naturalKey) {
		// Matches source_system_cd and <name>_id. Returns the first key when several rows match,
		// and null when none does.
		List<Long> keys = jdbcTemplate.queryForList("select " + entityType.getKeyFieldName() + " from "
				+ table(entityType.getLiveTableName()) + " where source_system_cd = ? and " + entityType.name() + "_id = ?",
				Long.class, naturalKey.getSourceSystemCode(), naturalKey.getId());
		return keys.isEmpty() ? null : keys.get(0);
	}

	/**
	 * @return the user groups that may see the entity with that key
	 */
	public List<String> getUserGroups(long key) {
		return jdbcTemplate.queryForList("select user_group_nm from " + table(entityType.name() + "_X_USER_GROUP")
				+ " where " + entityType.getKeyFieldName() + " = ? order by user_group_nm", String.class, key);
	}

	/**
	 * Sets fields of the entity (qualified name to value): the columns of its live row and its
	 * user-defined fields.
	 * @throws IllegalArgumentException when there is no such entity, or a field is neither a column
	 *         of the live table nor a user-defined field
	 */
	protected void updateFields(long key, Map<String, Object> values) {
		// Read without a permission check. This also loads the current user-defined values, which
		// are written back below together with the changed ones.
		T entity = getEntity(key, false);
		if (entity == null) {
			throw new IllegalArgumentException("There is no " + entityType + " with the key " + key);
		}
		Map<FieldDefinition, FieldDefinition> staticFields = getStaticFieldDefinitionMap();
		Map<FieldDefinition, FieldDefinition> userDefinedFields = getUserDefinedFieldDefinitionMap();
		boolean userDefinedChanged = false;
		for (Map.Entry<String, Object> value : values.entrySet()) {
			FieldDefinition field = new FieldDefinition(value.getKey());
			// Each live column is written at once by its own update. A later unknown field throws
			// after earlier columns were already written, unless a surrounding transaction rolls
			// them back.
			if (liveFields.contains(field)) {
				updateField(key, staticFields.get(field).getFieldName(), value.getValue());
			} else if (userDefinedFields.containsKey(field)) {
				entity.setField(userDefinedFields.get(field), value.getValue());
				userDefinedChanged = true;
			} else {
				throw new IllegalArgumentException(value.getKey() + " is not a field of " + entityType + " that can be set");
			}
		}
		// Deletes the rows of all three value tables for the live row's valid_from_dttm, then
		// reinserts every user-defined value the entity now holds.
		if (userDefinedChanged) {
			// the values of the current version are replaced
			for (String valueTable : new String[] { "_UDF_CHAR_VALUE", "_UDF_NUM_VALUE", "_UDF_DATE_VALUE" }) {
				jdbcTemplate.update("delete from " + table(entityType.name() + valueTable) + " where "
						+ entityType.getKeyFieldName() + " = ? and valid_from_dttm = (select valid_from_dttm from "
						+ table(entityType.getLiveTableName()) + " where " + entityType.getKeyFieldName() + " = ?)", key, key);
			}
			userDefinedFieldValueDao.insertUDFValues(entity);
		}
	}

	/**
	 * @return the entities related to the entity with that key through the link table (for example
	 *         the parties of an incident from INCIDENT_X_PARTY), with the kind of each relationship
	 */
	protected List<EntityRelationship> getRelationships(String linkTable, String keyColumn, String relatedKeyColumn, Long key) {
		// One relationship per row, so an entity related in two ways appears twice, ordered by
		// related key and then type.
		final List<EntityRelationship> relationships = new ArrayList<EntityRelationship>();
		jdbcTemplate.query("select " + relatedKeyColumn + ", rel_type_cd, rel_desc from " + table(linkTable) + " where "
				+ keyColumn + " = ? order by " + relatedKeyColumn + ", rel_type_cd", new RowCallbackHandler() {
					@Override
					public void processRow(ResultSet rs) throws SQLException {
						EntityRelationship relationship = new EntityRelationship();
						relationship.setEntityKey(Long.valueOf(rs.getLong(1)));
						relationship.setRelationshipTypeCode(rs.getString(2));
						relationship.setRelationshipDescription(rs.getString(3));
						relationships.add(relationship);
					}
				}, key);
		return relationships;
	}

	/**
	 * Sets one column of the entity's live row.
	 * @return whether the entity exists
	 */
	protected boolean updateField(long key, String column, Object value) {
		// Returns false when no row has the key.
		return jdbcTemplate.update("update " + table(entityType.getLiveTableName()) + " set " + column + " = ? where "
				+ entityType.getKeyFieldName() + " = ?", value, key) > 0;
	}

	/**
	 * @return the table qualified with the schema of the metadata setting DB.Schema
	 */
	protected String table(String tableName) {
		// The schema is fetched again on every call.
		return getSchema() + "." + tableName;
	}

	private String getSchema() {
		return ServiceLocator.getMetadataRepositoryService().getDatabaseSchema();
	}

	/**
	 * With checkPermissions and a signed-in user, keeps only entities that one of the user's groups
	 * may see (none when the user has no group).
	 */
	private void appendPermissionCheck(StringBuilder sql, List<Object> args, String keyColumn, boolean checkPermissions) {
		// Without the flag, or without a signed-in user, no condition is added.
		if (!checkPermissions || SecurityUtil.getCurrentUserId() == null) {
			return;
		}
		Collection<String> groups = SecurityUtil.getCurrentUserGroups();
		if (groups.isEmpty()) {
			// An empty group list cannot become "in ()", so a false condition is appended to
			// return no rows.
			sql.append(" and 1 = 0");
			return;
		}
		// With groups G1 and G2 this appends " and exists (select 1 from s.<name>_X_USER_GROUP g
		// where g.<key> = e.<key> and g.user_group_nm in (?, ?))".
		sql.append(" and exists (select 1 from ").append(table(entityType.name() + "_X_USER_GROUP")).append(" g where g.")
				.append(entityType.getKeyFieldName()).append(" = ").append(keyColumn).append(" and g.user_group_nm in (");
		appendMarks(sql, args, groups);
		sql.append("))");
	}

	/**
	 * Writes one mark per value, comma separated, and adds the values to args in the same order.
	 * An empty collection writes nothing, so callers must handle that case first.
	 */
	private static void appendMarks(StringBuilder sql, List<Object> args, Collection<?> values) {
		boolean first = true;
		for (Object value : values) {
			sql.append(first ? "?" : ", ?");
			args.add(value);
			first = false;
		}
	}

	/**
	 * Maps information_schema data_type names. "timestamp with time zone" matches by prefix, and
	 * any unlisted type becomes VARCHAR.
	 */
	private static FieldType toFieldType(String dataType) {
		if (dataType.equals("bigint") || dataType.equals("integer") || dataType.equals("smallint")) {
			return FieldType.BIGINT;
		} else if (dataType.equals("numeric") || dataType.equals("double precision") || dataType.equals("real")) {
			return FieldType.DOUBLE;
		} else if (dataType.equals("date")) {
			return FieldType.DATE;
		} else if (dataType.startsWith("timestamp")) {
			return FieldType.TIMESTAMP;
		} else if (dataType.equals("boolean")) {
			return FieldType.BOOLEAN;
		} else if (dataType.equals("text")) {
			return FieldType.LNGVARCHAR;
		}
		return FieldType.VARCHAR;
	}

	/**
	 * An Integer 5 read for a BIGINT field becomes Long 5. A BigDecimal 12.50 becomes Double 12.5,
	 * and any other BigDecimal becomes a Double whatever the field type. All other values pass
	 * unchanged.
	 */
	private static Object toFieldValue(FieldType type, Object value) {
		if (value instanceof Number) {
			if (type == FieldType.BIGINT) {
				return Long.valueOf(((Number) value).longValue());
			} else if (type == FieldType.DOUBLE) {
				return Double.valueOf(((Number) value).doubleValue());
			}
		}
		if (value instanceof BigDecimal) {
			return Double.valueOf(((BigDecimal) value).doubleValue());
		}
		return value;
	}

	@Override
	public List<Long> getOrderedKeys(List<? extends SimpleSearchFilter> filters, List<SearchField> resultFields,
			GridSortInfo sortInfo) {
		// Ordering by criteria happens in the search service, given this service's entity type.
		return ServiceLocator.getSearchService().getOrderedKeys(entityType, filters, resultFields, sortInfo);
	}

	@Override
	public List<Long> getReorderedKeys(List<Long> keys, List<SearchField> resultFields, GridSortInfo sortInfo) {
		// Re-sorts the given keys through the search service without applying any filters.
		return ServiceLocator.getSearchService().getReorderedKeys(entityType, keys, resultFields, sortInfo);
	}
}
