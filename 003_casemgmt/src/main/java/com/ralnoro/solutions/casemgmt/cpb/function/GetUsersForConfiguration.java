/*
 * Expression function that returns the members of the groups or roles that an application setting
 * names. It reads the setting's value from the metadata repository service under the given key and
 * turns it into names with RemoveLabelValues.toCodes. It then reuses
 * GetUsersByGroupOrRole.getMembers and GetUsers.toLabelValues to build the id-to-display-name map.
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

import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

@FunctionDescription("Returns the members (user id to display name) of the groups or roles that an application setting of the metadata repository names, comma-separated.")
@FunctionReturnType("Map")
@FunctionArguments({ @FunctionArgument(name = "key", type = "String", description = "The key of the setting.") })
@FunctionExamples(@FunctionExample(description = "Offers the users a case may be reassigned to.", code = "  <param name='values' value=\"GetUsersForConfiguration('Reassign.Case.User.Group.Or.Role')\" />\n"))
public class GetUsersForConfiguration extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetUsersForConfiguration.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetUsersForConfiguration requires 1 parameter, the key of the setting");
		}
		// String.valueOf makes a null key the lookup text "null" instead of a
		// NullPointerException.
		String groupsOrRoles = ServiceLocator.getMetadataRepositoryService().getProperty(String.valueOf(args[0]));
		// Same chain as GetUsersByGroupOrRole, fed with the setting's text instead of an argument:
		// a setting naming two groups gives the members of both, merged without repeats and sorted
		// by id.
		LinkedHashMap<String, String> users = GetUsers.toLabelValues(GetUsersByGroupOrRole.getMembers(RemoveLabelValues.toCodes(groupsOrRoles)));
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s = %s: %s", args[0], groupsOrRoles, users.keySet()));
		}
		return users;
	}

	public int getArgumentCount() {
		return 1;
	}
}
