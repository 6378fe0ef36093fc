/*
 * Expression function with no arguments that returns every user as id-to-display-name pairs
 * ordered by id. The static toLabelValues turns any collection of ids into such a map.
 * GetUsersByGroupOrRole, GetUsersForConfiguration and GetUsersForTypeCatSubcat use it as well.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.util.UserDisplayUtil;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

@FunctionDescription("Returns all users that the identity service knows: user id to display name, by id.")
@FunctionReturnType("Map")
@FunctionExamples(@FunctionExample(description = "Offers every user.", code = "  <param name='values' value='GetUsers()' />\n"))
public class GetUsers extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetUsers.class);

	/**
	 * @return the users with their display names, by id
	 */
	static LinkedHashMap<String, String> toLabelValues(Collection<String> userIds) {
		LinkedHashMap<String, String> users = new LinkedHashMap<String, String>();
		// Copying into a TreeSet both removes repeated ids and sorts them, and the LinkedHashMap
		// keeps that order: ids ["b", "a", "b"] give {a=name of a, b=name of b}. A null id makes
		// the TreeSet throw NullPointerException.
		for (String userId : new TreeSet<String>(userIds)) {
			// One UserDisplayUtil call per distinct id.
			users.put(userId, UserDisplayUtil.getUserDisplayName(userId));
		}
		return users;
	}

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args != null && args.length != getArgumentCount()) {
			throw new EvaluationException("GetUsers takes no parameters");
		}
		LinkedHashMap<String, String> users = toLabelValues(GetUserIds.getUserIds());
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("users: " + users);
		}
		return users;
	}

	public int getArgumentCount() {
		return 0;
	}
}
