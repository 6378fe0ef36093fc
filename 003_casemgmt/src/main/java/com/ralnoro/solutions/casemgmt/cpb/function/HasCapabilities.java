/*
 * Tells expressions whether the signed-in user holds all of a list of capabilities. It compares
 * the codes taken from the argument by RemoveLabelValues.toCodes with the capability set built by
 * SecurityUtil.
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

@FunctionDescription("Tells whether the signed-in user holds every one of the capabilities.")
@FunctionReturnType("Boolean")
@FunctionArguments({ @FunctionArgument(name = "capabilities", type = "List", description = "The names of the capabilities, as a list or comma-separated.") })
@FunctionExamples(@FunctionExample(description = "Offers the button to add an incident to a case.", code = "  <button name='addIncident' enabled=\"HasCapabilities('Edit_Incident,Add_Incident_To_Case')\" />\n"))
public class HasCapabilities extends Function {
	private static final Logger LOGGER = Logger.getLogger(HasCapabilities.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// Exactly one argument is accepted, a list or a comma-separated string.
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("HasCapabilities requires 1 parameter, the names of the capabilities, as a list or comma-separated");
		}
		// containsAll needs every code to be held, e.g. 'Edit_Incident,Add_Incident_To_Case' is
		// true only if the user has both. If the argument yields no codes, containsAll is true.
		boolean capable = SecurityUtil.buildCurrentUserCapabilities().containsAll(RemoveLabelValues.toCodes(args[0]));
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("capable of %s: %s", args[0], capable));
		}
		return Boolean.valueOf(capable);
	}

	public int getArgumentCount() {
		return 1;
	}
}
