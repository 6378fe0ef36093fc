package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.domain.FieldDefinition;

import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The derived fields are the columns of each entity's &lt;NAME&gt;_VIEW that its live table lacks.
 */
public class SearchServiceImpl implements SearchService {

	private static final EntityType[] SEARCHED_TYPES = { EntityType.CASE, EntityType.INCIDENT, EntityType.PARTY,
			EntityType.RR, EntityType.EFILE };

	private final JdbcTemplate jdbcTemplate;

	private List<FieldDefinition> derivedFieldDefinitions;

	public SearchServiceImpl(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	@Override
	public synchronized List<FieldDefinition> getDerivedFieldDefinitions() {
		if (derivedFieldDefinitions == null) {
			String schema = ServiceLocator.getMetadataRepositoryService().getDatabaseSchema().toLowerCase();
			List<FieldDefinition> fields = new ArrayList<FieldDefinition>();
			for (EntityType type : SEARCHED_TYPES) {
				for (String column : jdbcTemplate.queryForList("select v.column_name from information_schema.columns v "
						+ "where v.table_schema = ? and v.table_name = ? and not exists (select 1 from "
						+ "information_schema.columns l where l.table_schema = v.table_schema and l.table_name = ? "
						+ "and l.column_name = v.column_name) order by v.ordinal_position", String.class, schema,
						(type.getDefaultTableName() + "_VIEW").toLowerCase(), type.getLiveTableName().toLowerCase())) {
					fields.add(type.getService().getStaticFieldDefinitionMap()
							.get(new FieldDefinition(type.getDefaultTableName(), column.toUpperCase())));
				}
			}
			derivedFieldDefinitions = fields;
		}
		return derivedFieldDefinitions;
	}
}
