/*
 * Draws new surrogate keys from database sequences through a JdbcTemplate, passing each
 * schema-qualified sequence name to nextval as a bound parameter.
 */
package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.solutions.casemgmt.domain.EntityType;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * New surrogate keys from the database's sequences.
 */
public class SurrogateKeyServiceImpl implements SurrogateKeyService {

	private final JdbcTemplate jdbcTemplate;

	public SurrogateKeyServiceImpl(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	@Override
	public long getNextLinkKey() {
		return jdbcTemplate.queryForObject("select nextval(?)", Long.class,
				ServiceLocator.getMetadataRepositoryService().getDatabaseSchema() + ".report_link_rk_seq").longValue();
	}

	@Override
	public long getNextKey(EntityType entityType) {
		// The sequence name is the schema, a dot, the entity type's name in lower case, then
		// _rk_seq; type CASE in schema s gives s.case_rk_seq.
		return jdbcTemplate.queryForObject("select nextval(?)", Long.class, ServiceLocator.getMetadataRepositoryService()
				.getDatabaseSchema() + "." + entityType.name().toLowerCase() + "_rk_seq").longValue();
	}
}
