/*
 * Reads and updates financial items and institutions with plain JDBC, on the schema named by the
 * metadata repository. Each row becomes a map of upper-case, table-qualified field names, with
 * Integer and BigDecimal values turned into Long and Double; financial items are filled from these
 * maps and institutions are returned as them. Items are fetched by whatever key column is given,
 * so one query serves a single item or all items of an incident or case, ordered by item key.
 */
package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.Case;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.domain.FinancialItem;
import com.ralnoro.solutions.casemgmt.domain.Incident;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The financial items from FINANCIAL_ITEM_LIVE (linked to an incident and, once copied, to a
 * case) and the institutions from INSTITUTION.
 */
public class FinancialItemServiceImpl implements FinancialItemService {

	private final JdbcTemplate jdbcTemplate;

	public FinancialItemServiceImpl(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	@Override
	public FinancialItem getFinancialItem(long key) {
		List<FinancialItem> items = getItems(EntityType.FINANCIAL_ITEM.getKeyFieldName(), key);
		// The first row is taken, and an empty result means there is no item.
		return items.isEmpty() ? null : items.get(0);
	}

	@Override
	public List<FinancialItem> getFinancialItems(BaseEntity owner) {
		// The owner's type chooses which key column of the item table is matched, so incidents and
		// cases share this path.
		return getItems(owner.getEntityType().getKeyFieldName(), owner.getKey());
	}

	@Override
	public List<FinancialItem> copyFinancialItemsToCase(Incident incident, Case caseEntity, List<FinancialItem> items) {
		for (FinancialItem item : items) {
			// The incident_rk condition means the table row is changed only for an item that
			// belongs to the incident.
			jdbcTemplate.update("update " + table(EntityType.FINANCIAL_ITEM.getLiveTableName()) + " set case_rk = ? where "
					+ EntityType.FINANCIAL_ITEM.getKeyFieldName() + " = ? and incident_rk = ?", caseEntity.getKey(),
					item.getKey(), incident.getKey());
			// The item in memory gets the same case key under its qualified field name, so the
			// returned list shows the new case without another read.
			item.setField(EntityType.FINANCIAL_ITEM.getDefaultTableName() + ".CASE_RK", caseEntity.getKey());
		}
		return items;
	}

	@Override
	public Map<String, Object> getInstitution(long institutionKey) {
		List<Map<String, Object>> rows = jdbcTemplate.queryForList("select * from " + table("INSTITUTION")
				+ " where institution_rk = ?", institutionKey);
		// The first matching row is qualified under INSTITUTION; for example, a column
		// institution_nm becomes INSTITUTION.INSTITUTION_NM.
		return rows.isEmpty() ? null : qualify("INSTITUTION", rows.get(0));
	}

	@Override
	public LinkedHashMap<String, String> getInstitutionValues() {
		LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
		for (Map<String, Object> row : jdbcTemplate.queryForList("select institution_rk, institution_nm from "
				+ table("INSTITUTION") + " order by institution_nm")) {
			// Keys become strings. The query sorts by name and the LinkedHashMap keeps insertion
			// order, so the map follows name order.
			values.put(String.valueOf(row.get("institution_rk")), (String) row.get("institution_nm"));
		}
		return values;
	}

	private List<FinancialItem> getItems(String keyColumn, Object key) {
		List<FinancialItem> items = new ArrayList<FinancialItem>();
		for (Map<String, Object> row : jdbcTemplate.queryForList("select * from "
				+ table(EntityType.FINANCIAL_ITEM.getLiveTableName()) + " where " + keyColumn + " = ? order by "
				+ EntityType.FINANCIAL_ITEM.getKeyFieldName(), key)) {
			FinancialItem item = new FinancialItem();
			for (Map.Entry<String, Object> field : qualify(EntityType.FINANCIAL_ITEM.getDefaultTableName(), row).entrySet()) {
				item.setField(field.getKey(), field.getValue());
			}
			items.add(item);
		}
		return items;
	}

	/** Column names in upper case after the table name; numbers as Long or Double. */
	private static Map<String, Object> qualify(String tableName, Map<String, Object> row) {
		// A LinkedHashMap keeps the columns in the row's order.
		Map<String, Object> fields = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> column : row.entrySet()) {
			Object value = column.getValue();
			// A BigDecimal 12.50 becomes the Double 12.5 and an Integer 7 becomes the Long 7;
			// values of other types pass through unchanged.
			if (value instanceof BigDecimal) {
				value = Double.valueOf(((BigDecimal) value).doubleValue());
			} else if (value instanceof Integer) {
				value = Long.valueOf(((Integer) value).longValue());
			}
			fields.put(tableName + "." + column.getKey().toUpperCase(), value);
		}
		return fields;
	}

	private static String table(String tableName) {
		// The schema prefix is read from the metadata repository on each call.
		return ServiceLocator.getMetadataRepositoryService().getDatabaseSchema() + "." + tableName;
	}
}
