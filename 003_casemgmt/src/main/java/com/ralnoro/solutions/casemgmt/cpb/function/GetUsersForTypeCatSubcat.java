/*
 * Expression function that returns the users allowed to work with one combination of entity type,
 * type, category and subcategory. It resolves the entity type name with EntityType.find, then asks
 * the entity configuration service for the groups configured for that TypeCategorySubcategory.
 * Their members are gathered with GetUsersByGroupOrRole.getMembers and paired with display names
 * via GetUsers.toLabelValues, ordered by id.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.domain.TypeCategorySubcategory;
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
import java.util.Set;

import org.apache.log4j.Logger;

@FunctionDescription("Returns the users (user id to display name) of the groups that may use the entity's type, category and subcategory.")
@FunctionReturnType("Map")
@FunctionArguments({ @FunctionArgument(name = "entityType", type = "String", description = "The entity type, e.g. CASE."), @FunctionArgument(name = "typeCode", type = "String", description = "The type."), @FunctionArgument(name = "categoryCode", type = "String", description = "The category (may be null)."), @FunctionArgument(name = "subcategoryCode", type = "String", description = "The subcategory (may be null).") })
@FunctionExamples(@FunctionExample(description = "Offers the investigators of the case's type, category and subcategory.", code = "  <param name='values' value='GetUsersForTypeCatSubcat(\'CASE\', CASE.CASE_TYPE_CD, CASE.CASE_CATEGORY_CD, CASE.CASE_SUBCATEGORY_CD)' />\n"))
public class GetUsersForTypeCatSubcat extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetUsersForTypeCatSubcat.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// Four arguments are always needed, but category and subcategory may be passed as null
		// values.
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetUsersForTypeCatSubcat requires 4 parameters (entityType, typeCode, categoryCode, subcategoryCode)");
		}
		// String.valueOf turns a null first argument into the text "null", which is then looked up
		// like any other name.
		EntityType entityType = EntityType.find(String.valueOf(args[0]));
		// An unknown entity type name stops evaluation with an error rather than returning an
		// empty map.
		if (entityType == null) {
			throw new EvaluationException("GetUsersForTypeCatSubcat: there is no entity type " + args[0]);
		}
		Set<String> groups = ServiceLocator.getEntityConfigurationService().getUserGroups(
				new TypeCategorySubcategory(entityType, (String) args[1], (String) args[2], (String) args[3]));
		// An empty group set yields an empty map without any member lookups.
		LinkedHashMap<String, String> users = GetUsers.toLabelValues(GetUsersByGroupOrRole.getMembers(groups));
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("groups %s: %s", groups, users.keySet()));
		}
		return users;
	}

	public int getArgumentCount() {
		return 4;
	}
}
