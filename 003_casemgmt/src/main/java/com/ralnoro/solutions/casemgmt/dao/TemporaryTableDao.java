package com.ralnoro.solutions.casemgmt.dao;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.ralnoro.solutions.casemgmt.dao.util.DBProduct;
import com.ralnoro.solutions.casemgmt.domain.NaturalKey;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Fills the temporary key table that list queries join on. On PostgreSQL it is a temporary table
 * of the connection, made on first use; its rows are replaced on each fill. The fill and the
 * query that reads it must therefore run on one connection, i.e. in one transaction.
 */
public class TemporaryTableDao extends BaseDao {

	/**
	 * @return the name of the temporary key table (not qualified by a schema)
	 */
	public static String getTempTableName(DBProduct dbProduct) {
		// Every product, including any added to DBProduct, falls through to the same unqualified
		// name.
		switch (dbProduct) {
		case POSTGRESQL:
		default:
			return "ecm_temp_key";
		}
	}

	/**
	 * Replaces the rows of the temporary key table with the given keys.
	 */
	public void insertKeys(Collection<Long> keys) {
		try {
			SqlMapClient client = prepareTable();
			// The inserts are sent together at executeBatch; with no keys, the batch is empty and
			// the table stays cleared.
			client.startBatch();
			for (Long key : keys) {
				Map<String, Object> paramMap = newParamMap();
				paramMap.put("key", key);
				client.insert(getStatementId("insertKey"), paramMap);
			}
			client.executeBatch();
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Replaces the rows of the temporary key table with the given natural keys.
	 */
	public void insertNaturalKeys(Collection<? extends NaturalKey> keys) {
		try {
			SqlMapClient client = prepareTable();
			client.startBatch();
			for (NaturalKey key : keys) {
				Map<String, Object> paramMap = newParamMap();
				paramMap.put("sourceSystemCode", key.getSourceSystemCode());
				paramMap.put("id", key.getId());
				client.insert(getStatementId("insertNaturalKey"), paramMap);
			}
			client.executeBatch();
		} catch (SQLException ex) {
			throw new RuntimeException(ex);
		}
	}

	private SqlMapClient prepareTable() throws SQLException {
		SqlMapClient client = getSqlMapClient();
		Map<String, Object> paramMap = newParamMap();
		// This runs on every fill, so the statement must not fail when the table already exists on
		// this connection.
		client.update(getStatementId("createTempTable"), paramMap);
		// This clears the keys of an earlier fill on this connection, so the table holds only the
		// new keys.
		client.delete(getStatementId("deleteKeys"), paramMap);
		return client;
	}

	private Map<String, Object> newParamMap() {
		Map<String, Object> paramMap = new HashMap<String, Object>();
		// The product is looked up from metadata once and then reused.
		paramMap.put("tempTableName", getTempTableName(getDatabaseProduct()));
		return paramMap;
	}
}
