package com.ralnoro.solutions.casemgmt.dao.util;

import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.util.SecurityUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Helpers for the parameter maps of the SQL maps.
 */
public final class DBUtil {

	private DBUtil() {
	}

	/**
	 * @return the values as SQL string literals separated by commas
	 */
	public static String toCommaDelimitedSqlString(DBProduct db, List<String> values) {
		StringBuilder sb = new StringBuilder();
		for (String value : values) {
			// ["A", "B"] gives 'A','B'; an empty list gives an empty string, and a null element
			// gives the keyword null.
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(db.toSqlStringLiteral(value));
		}
		return sb.toString();
	}

	/**
	 * Adds what a statement needs to join the entity (alias p) with its row in ECM_ENTITY_LOCK:
	 * "lockEntityName" (ECM_ENTITY_LOCK.entity_nm) and "rk_field" (p.&lt;key column&gt;).
	 */
	public static void addLockUserParameters(Map<String, Object> paramMap, EntityType entityType) {
		paramMap.put("lockEntityName", entityType.name());
		// Statements using this must alias the entity table as p.
		paramMap.put("rk_field", "p." + entityType.getKeyFieldName());
	}

	/**
	 * Adds the row-level permission check: with checkPermissions true and a signed-in user,
	 * "checkPermissions" is true and "userId" and "userGroups" hold the current user and groups;
	 * otherwise "checkPermissions" is false and no row is filtered.
	 */
	public static void addPermissionCheck(Map<String, Object> paramMap, boolean checkPermissions) {
		String userId = SecurityUtil.getCurrentUserId();
		boolean check = checkPermissions && (userId != null);
		paramMap.put("checkPermissions", Boolean.valueOf(check));
		if (check) {
			paramMap.put("userId", userId);
			// A new list is built, so later changes to the source collection do not reach this
			// map. When no check is made, "userId" and "userGroups" are absent.
			paramMap.put("userGroups", new ArrayList<String>(SecurityUtil.getCurrentUserGroups()));
		}
	}
}
