package com.ralnoro.solutions.casemgmt.dao;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.ralnoro.solutions.casemgmt.dao.util.DBProduct;
import com.ralnoro.solutions.casemgmt.dao.util.DBUtil;
import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.EntityReference;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.domain.RelatedEntitySource;
import com.ralnoro.solutions.casemgmt.exception.UniqueConstraintException;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The base of the DAOs: the iBATIS client, the statement namespace (the class name without "Dao",
 * e.g. "Report" for ReportDao), the database product and the shared reference queries.
 */
public abstract class BaseDao {

	/** SQLSTATE of a unique constraint violation. */
	private static final String UNIQUE_VIOLATION = "23505";

	protected Logger logger = Logger.getLogger(getClass());

	private SqlMapClient sqlMapClient;
	private DBProduct databaseProduct;

	public void setSqlMapClient(SqlMapClient sqlMapClient) {
		this.sqlMapClient = sqlMapClient;
	}

	protected SqlMapClient getSqlMapClient() {
		return sqlMapClient;
	}

	/**
	 * @return the id of the statement in this DAO's namespace, e.g. "Report.getReport"
	 */
	protected String getStatementId(String name) {
		String className = getClass().getSimpleName();
		// For example, ReportDao and "getReport" give "Report.getReport". A class whose name does
		// not end in "Dao" uses its whole simple name, so renaming a subclass changes every
		// statement id it builds.
		String namespace = className.endsWith("Dao") ? className.substring(0, className.length() - 3) : className;
		return namespace + "." + name;
	}

	/**
	 * @return the database product, read once from the connection's metadata
	 */
	protected DBProduct getDatabaseProduct() {
		// Concurrent first calls may each open a connection to read the name; they store the same
		// product.
		if (databaseProduct == null) {
			String productName;
			try {
				Connection conn = sqlMapClient.getDataSource().getConnection();
				try {
					productName = conn.getMetaData().getDatabaseProductName();
				} finally {
					// Closing in finally returns the connection even when the metadata read
					// throws.
					conn.close();
				}
			} catch (SQLException ex) {
				throw new RuntimeException(ex);
			}
			DBProduct product = DBProduct.forProductName(productName);
			// An unlisted product fails here, on first use, rather than later in product-specific
			// SQL.
			if (product == null) {
				throw new IllegalStateException("Unsupported database: " + productName);
			}
			databaseProduct = product;
		}
		return databaseProduct;
	}

	/**
	 * Turns a unique constraint violation into a {@link UniqueConstraintException}; any other
	 * error is thrown unchecked.
	 */
	protected void handleSQLException(SQLException ex) throws UniqueConstraintException {
		// The cause chain is walked because the driver's exception may arrive wrapped. The first
		// SQLException with the unique SQLSTATE decides, and the whole exception is kept as the
		// cause.
		for (Throwable t = ex; t != null; t = t.getCause()) {
			if (t instanceof SQLException && UNIQUE_VIOLATION.equals(((SQLException) t).getSQLState())) {
				throw new UniqueConstraintException(t.getMessage(), ex);
			}
		}
		throw new RuntimeException(ex);
	}

	/**
	 * The parameters that name an entity's row: "schema", "entityName", "liveTable", "keyColumn"
	 * and "key".
	 */
	protected Map<String, Object> createParamMap(BaseEntity entity) {
		EntityType type = entity.getEntityType();
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("schema", ServiceLocator.getMetadataRepositoryService().getDatabaseSchema());
		paramMap.put("entityName", type.name());
		paramMap.put("liveTable", type.getLiveTableName());
		paramMap.put("keyColumn", type.getKeyFieldName());
		paramMap.put("key", entity.getKey());
		return paramMap;
	}

	/**
	 * Runs a reference query of this DAO's namespace over the given keys (parameter "keys").
	 * @return the references keyed by entity key
	 */
	@SuppressWarnings("unchecked")
	protected Map<Long, EntityReference> getReferencesUsingQuery(String statementName, List<Long> keys) {
		// No keys means no query is run, and the caller gets a new empty map.
		if (keys.isEmpty()) {
			return new HashMap<Long, EntityReference>();
		}
		try {
			HashMap<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("schema", ServiceLocator.getMetadataRepositoryService().getDatabaseSchema());
			paramMap.put("keys", keys);
			// Each row is put under its "key" property, so the map is keyed by entity key.
			return getSqlMapClient().queryForMap(getStatementId(statementName), paramMap, "key");
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Runs a query of this DAO's namespace that finds the entities related to the given source
	 * keys, which are put in the temporary key table first (parameters "tempTableName" and the
	 * permission check on the related entities).
	 */
	@SuppressWarnings("unchecked")
	protected List<RelatedEntitySource> fetchReferencesUsingQuery(String statementName, TemporaryTableDao tempTableDao,
			Collection<Long> keys, boolean checkPermissions) {
		// No keys means the temporary table is left as it was and no query is run.
		if (keys.isEmpty()) {
			return new ArrayList<RelatedEntitySource>(0);
		}
		try {
			HashMap<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("schema", ServiceLocator.getMetadataRepositoryService().getDatabaseSchema());
			paramMap.put("tempTableName", TemporaryTableDao.getTempTableName(getDatabaseProduct()));
			// With nobody signed in, no row is filtered even when checkPermissions is true.
			DBUtil.addPermissionCheck(paramMap, checkPermissions);
			// The keys must be in the table before the query runs, and on the same connection;
			// each fill replaces the keys of the previous one.
			tempTableDao.insertKeys(keys);
			return getSqlMapClient().queryForList(getStatementId(statementName), paramMap);
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
	}
}
