package com.ralnoro.solutions.casemgmt.dao;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.annotation.Transactional;

/**
 * Runs a test in the web application's Spring context, in a transaction that is rolled back, as a
 * user of its own group, so that the permission check shows each test only the rows it made.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(locations = "classpath*:spring/*-context.xml")
@Transactional
public abstract class DataLayerTestBase {

	@Autowired
	protected DataSource dataSource;

	protected JdbcTemplate jdbc;
	/** the signed-in user and the group that may see the rows of this test */
	protected String user;
	protected String group;

	@Before
	public void signIn() {
		jdbc = new JdbcTemplate(dataSource);
		// Base 36 keeps the names short. A fresh user and group per test means the permission
		// check hides rows made under any other run's group.
		String run = Long.toString(System.nanoTime(), 36);
		user = "u" + run;
		group = "g" + run;
		// The rows below need no user. "on conflict do nothing" keeps the insert from failing when
		// they are already defined.
		signInAs(user, group);
		// the user-defined fields that the tests fill
		jdbc.update("insert into casemgmt.UDF_DEF values ('CASE', 'CASE', 'X_REGION', 'VARCHAR', 100), "
				+ "('CASE', 'CASE', 'X_AMOUNT', 'DOUBLE', null) on conflict do nothing");
	}

	@After
	public void signOut() {
		// Otherwise the next test on this thread would still run as this user.
		SecurityContextHolder.clearContext();
	}

	protected void signInAs(String userId, String groupName) {
		SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(userId, "",
				AuthorityUtils.createAuthorityList("GROUP_" + groupName)));
	}

	/**
	 * Inserts a live row of the entity type (e.g. "CASE") with the given columns and values and lets
	 * the group see it.
	 * @return the new key
	 */
	protected long insert(String type, String columns, Object... values) {
		// The key is drawn first because both the live row and the group row need it. type becomes
		// part of table and sequence names, so it must be an entity name.
		long key = jdbc.queryForObject("select nextval('casemgmt." + type + "_rk_seq')", Long.class);
		// There is one mark for the key plus one per value. Two values give "?, ?, ?".
		StringBuilder marks = new StringBuilder("?");
		for (int i = 0; i < values.length; i++) {
			marks.append(", ?");
		}
		Object[] args = new Object[values.length + 1];
		args[0] = key;
		System.arraycopy(values, 0, args, 1, values.length);
		jdbc.update("insert into casemgmt." + type + "_LIVE (" + type + "_rk, " + columns + ") values (" + marks + ")",
				args);
		// Without this row the permission check hides the new row from the test's user.
		jdbc.update("insert into casemgmt." + type + "_X_USER_GROUP values (?, ?)", key, group);
		return key;
	}

	protected void lock(String type, long key, String userId) {
		jdbc.update("insert into casemgmt.ECM_ENTITY_LOCK (entity_rk, entity_nm, lock_user_id) values (?, ?, ?)", key,
				type, userId);
	}
}
