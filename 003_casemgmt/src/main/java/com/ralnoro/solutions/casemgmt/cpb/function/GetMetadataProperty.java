/*
 * Looks up an application setting by key in the metadata repository service reached through
 * ServiceLocator and hands the string back to the expression; nothing is cached, so every
 * evaluation asks the service again.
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

import org.apache.log4j.Logger;

@FunctionDescription("Returns the application setting of the key in the metadata repository (null when there is none).")
@FunctionReturnType("String")
@FunctionArguments({ @FunctionArgument(name = "key", type = "String", description = "The key of the setting.") })
@FunctionExamples(@FunctionExample(description = "Reads the group whose members a case may be reassigned to.", code = "  <set name='TEMP.GROUP' value=\"GetMetadataProperty('Reassign.Case.User.Group.Or.Role')\" />\n"))
public class GetMetadataProperty extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetMetadataProperty.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// Arguments arrive as an array; any count other than one is rejected before the repository
		// is touched.
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetMetadataProperty requires 1 parameter, the key of the setting");
		}
		// String.valueOf turns a null argument into the key "null" rather than failing here.
		String value = ServiceLocator.getMetadataRepositoryService().getProperty(String.valueOf(args[0]));
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("metadata property %s = %s", args[0], value));
		}
		return value;
	}

	// Kept in step with the length check in evaluate.
	public int getArgumentCount() {
		return 1;
	}
}
