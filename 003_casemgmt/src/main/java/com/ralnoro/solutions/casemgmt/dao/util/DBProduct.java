package com.ralnoro.solutions.casemgmt.dao.util;

import java.util.Map;

/**
 * The database products the DAOs can write SQL for, chosen from the product name that the JDBC
 * driver reports.
 */
public enum DBProduct {
	POSTGRESQL("PostgreSQL");

	private final String productName;

	private DBProduct(String productName) {
		this.productName = productName;
	}

	/**
	 * @param databaseProductName the name from {@link java.sql.DatabaseMetaData#getDatabaseProductName()}
	 * @return the product, or null when it is not supported
	 */
	public static DBProduct forProductName(String databaseProductName) {
		for (DBProduct product : values()) {
			// equalsIgnoreCase is false for null, so a null name gives null; otherwise the whole
			// name must match, ignoring case.
			if (product.productName.equalsIgnoreCase(databaseProductName)) {
				return product;
			}
		}
		return null;
	}

	/**
	 * Adds the parameters that page a query. PostgreSQL pages with a LIMIT/OFFSET clause at the end
	 * of the statement, which takes the numbers "limitCount" and "limitStart" as parameters.
	 */
	public void addLimitQueryParameters(Map<String, Object> paramMap, LimitQueryContext ctx) {
		// Start 40 with count 20, for example, gives LIMIT 20 OFFSET 40, which is rows 41 to 60.
		paramMap.put("limitCount", ctx.getCount());
		paramMap.put("limitStart", ctx.getStart());
	}

	/**
	 * @return the value as a quoted SQL string literal, or null
	 */
	public String toSqlStringLiteral(String value) {
		if (value == null) {
			// This is the SQL keyword, unquoted.
			return "null";
		}
		// Each quote is doubled, so it's becomes 'it''s'.
		return "'" + value.replace("'", "''") + "'";
	}

	/**
	 * @param date a date written yyyy-MM-dd
	 * @return the date as an SQL date literal
	 */
	public String formatDateString(String date) {
		return "DATE " + toSqlStringLiteral(date);
	}

	/**
	 * @return the expression that cuts a timestamp expression to its date
	 */
	public String timestampToDateFn(String expression) {
		// "t.create_dttm", for example, gives cast(t.create_dttm as date).
		return "cast(" + expression + " as date)";
	}
}
