/*
 * Reads code lists from one table under the schema that the metadata repository names. A whole
 * list comes back as an ordered map, and a single code comes back as its text.
 */
package com.ralnoro.solutions.casemgmt.service;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * The reference tables from REF_TABLE_VALUE (table name, code, text, display order, active flag).
 * The texts are stored in one language, which every locale gets.
 */
public class ReferenceTableServiceImpl implements ReferenceTableService {

	private final JdbcTemplate jdbcTemplate;

	public ReferenceTableServiceImpl(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	@Override
	public LinkedHashMap<String, String> getReferenceTableValues(String tableName, boolean includeInactive) {
		final LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
		// Without includeInactive the condition active_flg is added, so only active codes come
		// back. Rows are ordered by display order, then by code.
		jdbcTemplate.query("select value_cd, value_desc from " + table() + " where ref_table_nm = ?"
				+ (includeInactive ? "" : " and active_flg") + " order by display_order_no, value_cd",
				new RowCallbackHandler() {
					@Override
					public void processRow(ResultSet rs) throws SQLException {
						// The LinkedHashMap keeps row order. A code seen twice keeps its first
						// position but takes the later text.
						values.put(rs.getString(1), rs.getString(2));
					}
				}, tableName);
		return values;
	}

	@Override
	public String getReferenceTableValue(String tableName, String code) {
		return getReferenceTableValue(tableName, code, ServiceLocator.getLocaleResolver().getUserLocale());
	}

	@Override
	public String getReferenceTableValue(String tableName, String code, Locale locale) {
		List<String> texts = jdbcTemplate.queryForList("select value_desc from " + table()
				+ " where ref_table_nm = ? and value_cd = ?", String.class, tableName, code);
		// If several rows match the code, the first is returned; if none match, the result is
		// null.
		return texts.isEmpty() ? null : texts.get(0);
	}

	private String table() {
		return ServiceLocator.getMetadataRepositoryService().getDatabaseSchema() + ".REF_TABLE_VALUE";
	}
}
