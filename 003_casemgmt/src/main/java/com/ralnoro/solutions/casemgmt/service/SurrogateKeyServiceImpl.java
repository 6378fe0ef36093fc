package com.ralnoro.solutions.casemgmt.service;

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
}
