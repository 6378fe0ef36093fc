/*
 * Expression function with no arguments that lists the ids of all users the identity information
 * service returns, sorted. The static getUserIds does the work, so GetUsers can build its
 * id-to-name map from the same list.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.svcs.identity.client.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

@FunctionDescription("Returns the ids of all users that the identity service knows, sorted.")
@FunctionReturnType("List")
@FunctionExamples(@FunctionExample(description = "Lists every user id.", code = "  <set name='TEMP.USER_IDS' value='GetUserIds()' />\n"))
public class GetUserIds extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetUserIds.class);

	/**
	 * @return the ids of all users, sorted
	 */
	static List<String> getUserIds() {
		// A list, not a set, so an id returned twice stays twice here; GetUsers.toLabelValues
		// later drops repeats.
		List<String> userIds = new ArrayList<String>();
		for (User user : ServiceLocator.getWIPIdentityInformationService().getAllUsers()) {
			userIds.add(user.getId());
		}
		// Natural String order, which is case-sensitive: "Zoe" sorts before "adam" because capital
		// letters have lower character codes.
		Collections.sort(userIds);
		return userIds;
	}

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args != null && args.length != getArgumentCount()) {
			throw new EvaluationException("GetUserIds takes no parameters");
		}
		List<String> userIds = getUserIds();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("user ids: " + userIds);
		}
		return userIds;
	}

	public int getArgumentCount() {
		return 0;
	}
}
