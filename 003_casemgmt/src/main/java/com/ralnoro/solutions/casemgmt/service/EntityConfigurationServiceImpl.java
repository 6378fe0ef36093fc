package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.solutions.casemgmt.domain.BaseEntity;

import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The user groups of an entity from its &lt;TYPE&gt;_X_USER_GROUP table; an entity that is not
 * saved yet has none.
 */
public class EntityConfigurationServiceImpl implements EntityConfigurationService {

	private final JdbcTemplate jdbcTemplate;

	public EntityConfigurationServiceImpl(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	@Override
	public List<String> getUserGroups(BaseEntity entity) {
		if (!entity.isSaved()) {
			return new ArrayList<String>();
		}
		return jdbcTemplate.queryForList("select user_group_nm from "
				+ ServiceLocator.getMetadataRepositoryService().getDatabaseSchema() + "." + entity.getEntityType().name()
				+ "_X_USER_GROUP where " + entity.getEntityType().getKeyFieldName() + " = ? order by user_group_nm",
				String.class, entity.getKey());
	}
}
