/*
 * Expression function that tests the current user's group membership by looking the given name up
 * in the collection SecurityUtil.getCurrentUserGroups returns. The argument is turned into text
 * with String.valueOf, so a null group name is looked up as the text "null".
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.util.SecurityUtil;
import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;

import org.apache.log4j.Logger;

@FunctionDescription("Tells whether the signed-in user is a member of the group.")
@FunctionReturnType("Boolean")
@FunctionArguments({ @FunctionArgument(name = "group", type = "String", description = "The name of the group.") })
@FunctionExamples(@FunctionExample(description = "Shows a field to supervisors only.", code = "  <field name='CASE.X_REVIEW_TXT' enabled=\"IsUserInGroup('Ent Case Mgmt Supervisors')\" />\n"))
public class IsUserInGroup extends Function {
	private static final Logger LOGGER = Logger.getLogger(IsUserInGroup.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// Exactly one argument is required; a null array or any other count throws before the
		// groups are fetched.
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("IsUserInGroup requires 1 parameter, the name of the group");
		}
		// Membership is decided by the contains method of the returned collection. The name is
		// passed as text, untrimmed.
		boolean member = SecurityUtil.getCurrentUserGroups().contains(String.valueOf(args[0]));
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("in group %s: %s", args[0], member));
		}
		return Boolean.valueOf(member);
	}

	public int getArgumentCount() {
		return 1;
	}
}
