/*
 * Tells expressions whether the signed-in user holds one capability. It resolves the name to a
 * Capability constant and asks that constant whether the current user is capable.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.util.Capability;
import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;

import org.apache.log4j.Logger;

@FunctionDescription("Tells whether the signed-in user holds the capability (a name of util.Capability).")
@FunctionReturnType("Boolean")
@FunctionArguments({ @FunctionArgument(name = "capability", type = "String", description = "The name of the capability.") })
@FunctionExamples(@FunctionExample(description = "Offers the button to create a case.", code = "  <button name='create' enabled=\"IsCapable('Create_Case')\" />\n"))
public class IsCapable extends Function {
	private static final Logger LOGGER = Logger.getLogger(IsCapable.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// Exactly one argument, the capability name, is accepted.
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("IsCapable requires 1 parameter, the name of the capability");
		}
		Capability capability;
		try {
			// valueOf matches the constant name exactly, letter case included, so 'create_case'
			// does not find Create_Case; a null argument becomes "null" and finds nothing.
			capability = Capability.valueOf(String.valueOf(args[0]));
		} catch (IllegalArgumentException e) {
			throw new EvaluationException("IsCapable: there is no capability " + args[0]);
		}
		boolean capable = capability.isCurrentUserCapable();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("capable of %s: %s", args[0], capable));
		}
		return Boolean.valueOf(capable);
	}

	public int getArgumentCount() {
		return 1;
	}
}
