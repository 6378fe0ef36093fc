/*
 * Expression function over one entity type that yields the types of that entity the user may use,
 * as code-to-text pairs. The pairs are built by getLabelValues of
 * AbstractSecurityFilteredLabelValues; this class only enforces the single argument and logs the
 * codes.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;

import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

@FunctionDescription("Returns the types of the entity that the user may use, with their texts: the codes of RT_&lt;entity&gt;_TYPE that a group of the user is granted.")
@FunctionReturnType("Map")
@FunctionArguments({ @FunctionArgument(name = "entityType", type = "String", description = "The entity type, e.g. CASE.") })
@FunctionExamples(@FunctionExample(description = "Offers the case types the user may use.", code = "  <param name='values' value=\"GetSecurityFilteredTypes('CASE')\" />\n"))
public class GetSecurityFilteredTypes extends AbstractSecurityFilteredLabelValues {
	private static final Logger LOGGER = Logger.getLogger(GetSecurityFilteredTypes.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// The whole array reaches getLabelValues unchanged, so it must hold exactly the entity
		// type, e.g. 'CASE'; a null array or extra values are refused here.
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetSecurityFilteredTypes requires 1 parameter, the entity type, e.g. CASE");
		}
		// Iterating the returned LinkedHashMap gives its entries in the order getLabelValues
		// inserted them.
		LinkedHashMap<String, String> types = getLabelValues(args);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s types: %s", args[0], types.keySet()));
		}
		return types;
	}

	public int getArgumentCount() {
		return 1;
	}
}
