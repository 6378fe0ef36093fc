/*
 * Returns the users who are members of a user group of every one of a list of entities of one
 * type, as a map from user id to label for expressions. Each key is loaded through the entity
 * type's service. Its user groups come from the entity configuration service and are expanded into
 * members by GetUsersByGroupOrRole.getMembers. A running set is narrowed by intersection, and the
 * result is turned into label values by GetUsers.toLabelValues.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Set;

import org.apache.log4j.Logger;

@FunctionDescription("Returns the users (user id to display name) who may see every one of the entities: members of a user group of each.")
@FunctionReturnType("Map")
@FunctionArguments({ @FunctionArgument(name = "entityType", type = "String", description = "The entity type, e.g. INCIDENT."), @FunctionArgument(name = "keys", type = "List", description = "The keys of the entities, as a list or comma-separated.") })
@FunctionExamples(@FunctionExample(description = "Offers the investigators who may see all selected incidents.", code = "  <param name='values' value=\"GetUsersWithAccessToEntities('INCIDENT', TEMP.INCIDENT_KEYS)\" />\n"))
public class GetUsersWithAccessToEntities extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetUsersWithAccessToEntities.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// Both arguments are required: the entity type name and the keys.
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetUsersWithAccessToEntities requires 2 parameters (entityType, keys)");
		}
		// String.valueOf turns a null argument into the text "null", which finds no entity type
		// and so raises the error below.
		EntityType entityType = EntityType.find(String.valueOf(args[0]));
		if (entityType == null) {
			throw new EvaluationException("GetUsersWithAccessToEntities: there is no entity type " + args[0]);
		}
		// Stays null until the first key is handled, so the first entity's members seed the set
		// and later entities only narrow it; with no keys at all it stays null and an empty map is
		// returned.
		Set<String> userIds = null;
		for (String key : RemoveLabelValues.toCodes(args[1])) {
			// A key that is not a whole number makes Long.parseLong throw NumberFormatException;
			// an entity that is not found counts as having no members, which empties the
			// intersection.
			BaseEntity entity = entityType.getService().getEntity(Long.parseLong(key), false);
			Set<String> members = GetUsersByGroupOrRole.getMembers(entity == null ? new ArrayList<String>()
					: ServiceLocator.getEntityConfigurationService().getUserGroups(entity));
			if (userIds == null) {
				userIds = members;
			} else {
				// retainAll narrows the set in place, e.g. keys 1 and 2 with members {a, b} and
				// {b, c} leave {b}.
				userIds.retainAll(members);
			}
		}
		LinkedHashMap<String, String> users = GetUsers.toLabelValues(userIds == null ? new ArrayList<String>() : userIds);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s %s: %s", args[0], args[1], users.keySet()));
		}
		return users;
	}

	public int getArgumentCount() {
		return 2;
	}
}
