/*
 * Expression function with no arguments that returns the current user's id from
 * SecurityUtil.getCurrentUserId, unchanged.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.util.SecurityUtil;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;

import org.apache.log4j.Logger;

@FunctionDescription("Returns the id of the signed-in user (null when nobody is signed in).")
@FunctionReturnType("String")
@FunctionExamples(@FunctionExample(description = "Makes the user the investigator of a new case.", code = "  <set name='CASE.INVESTIGATOR_USER_ID' value='GetUserId()' />\n"))
public class GetUserId extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetUserId.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// A null argument array is treated as a call with no arguments; only a non-empty array is
		// refused.
		if (args != null && args.length != getArgumentCount()) {
			throw new EvaluationException("GetUserId takes no parameters");
		}
		// Read on each evaluation rather than kept in a field, so the result reflects the user
		// current at that moment.
		String userId = SecurityUtil.getCurrentUserId();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("user id: " + userId);
		}
		return userId;
	}

	public int getArgumentCount() {
		return 0;
	}
}
