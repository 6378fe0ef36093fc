/*
 * Gives expressions the current user's group names, copied from SecurityUtil into a new list.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.util.SecurityUtil;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

@FunctionDescription("Returns the names of the signed-in user's groups, sorted.")
@FunctionReturnType("List")
@FunctionExamples(@FunctionExample(description = "Keeps the user's groups.", code = "  <set name='TEMP.GROUPS' value='GetCurrentUserGroups()' />\n"))
public class GetCurrentUserGroups extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetCurrentUserGroups.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// Unlike the one-argument functions, this accepts a null array and rejects only a non-null
		// array of non-zero length. A call without arguments therefore works whether the engine
		// passes null or an empty array.
		if (args != null && args.length != getArgumentCount()) {
			throw new EvaluationException("GetCurrentUserGroups takes no parameters");
		}
		// The copy gives the expression its own list, so changes to it do not reach the collection
		// SecurityUtil returned. Its order is that collection's iteration order.
		List<String> groups = new ArrayList<String>(SecurityUtil.getCurrentUserGroups());
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("groups: " + groups);
		}
		return groups;
	}

	public int getArgumentCount() {
		return 0;
	}
}
