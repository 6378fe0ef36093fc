/*
 * Expression function over an entity type and a type code that yields the categories the user may
 * use, as code-to-text pairs. It checks that exactly two arguments are present and hands the whole
 * argument array to getLabelValues of AbstractSecurityFilteredLabelValues, which builds the map.
 * It then logs the codes found.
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

@FunctionDescription("Returns the categories of the entity's type that the user may use, with their texts: the codes of RT_&lt;entity&gt;_CATEGORY that a group of the user is granted under the type.")
@FunctionReturnType("Map")
@FunctionArguments({ @FunctionArgument(name = "entityType", type = "String", description = "The entity type, e.g. CASE."), @FunctionArgument(name = "typeCode", type = "String", description = "The type.") })
@FunctionExamples(@FunctionExample(description = "Offers the categories of the case type.", code = "  <param name='values' value=\"GetSecurityFilteredCategories('CASE', CASE.CASE_TYPE_CD)\" />\n"))
public class GetSecurityFilteredCategories extends AbstractSecurityFilteredLabelValues {
	private static final Logger LOGGER = Logger.getLogger(GetSecurityFilteredCategories.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// Unlike the no-argument functions, a null array is rejected as well as a wrong count, so
		// a call must pass both values, e.g. ('CASE', CASE.CASE_TYPE_CD).
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetSecurityFilteredCategories requires 2 parameters (entityType, typeCode)");
		}
		// Iterating the returned LinkedHashMap gives its entries in the order getLabelValues
		// inserted them.
		LinkedHashMap<String, String> categories = getLabelValues(args);
		// The guard avoids formatting the key list when debug logging is off.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s %s categories: %s", args[0], args[1], categories.keySet()));
		}
		return categories;
	}

	public int getArgumentCount() {
		return 2;
	}
}
