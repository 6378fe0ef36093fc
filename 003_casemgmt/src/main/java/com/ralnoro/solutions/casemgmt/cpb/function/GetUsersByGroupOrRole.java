/*
 * Expression function that returns the members of one or more groups or roles as
 * id-to-display-name pairs. RemoveLabelValues.toCodes turns the argument into a collection of
 * names, and the static getMembers asks the user information service for each name's members and
 * merges them. GetUsers.toLabelValues then attaches display names. GetUsersForConfiguration and
 * GetUsersForTypeCatSubcat reuse getMembers.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

@FunctionDescription("Returns the members of the groups or roles (user id to display name, by id), as the user information service knows them.")
@FunctionReturnType("Map")
@FunctionArguments({ @FunctionArgument(name = "groupsOrRoles", type = "List", description = "The names of the groups or roles, as a list or comma-separated.") })
@FunctionExamples(@FunctionExample(description = "Offers the members of a group.", code = "  <param name='values' value=\"GetUsersByGroupOrRole('Ent Case Mgmt Users')\" />\n"))
public class GetUsersByGroupOrRole extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetUsersByGroupOrRole.class);

	/**
	 * @return the ids of the members of the groups or roles
	 */
	static Set<String> getMembers(Collection<String> groupsOrRoles) {
		// A TreeSet merges the members of all names without repeats, in id order: if A has u1 and
		// u2 and B has u2 and u3, the result is u1, u2, u3. An empty name collection yields an
		// empty set.
		Set<String> userIds = new TreeSet<String>();
		for (String name : groupsOrRoles) {
			// One service call per name, so the cost grows with the number of groups or roles
			// given.
			userIds.addAll(ServiceLocator.getWIPUserInfoService().getMembers(name));
		}
		return userIds;
	}

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetUsersByGroupOrRole requires 1 parameter, the names of the groups or roles, as a list or comma-separated");
		}
		// toCodes turns the argument into the collection of names that getMembers iterates.
		LinkedHashMap<String, String> users = GetUsers.toLabelValues(getMembers(RemoveLabelValues.toCodes(args[0])));
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("members of %s: %s", args[0], users.keySet()));
		}
		return users;
	}

	public int getArgumentCount() {
		return 1;
	}
}
