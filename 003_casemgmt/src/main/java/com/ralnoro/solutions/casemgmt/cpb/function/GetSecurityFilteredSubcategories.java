/*
 * Expression function over an entity type, a type code and a category code that yields the
 * subcategories the user may use under them, as code-to-text pairs. As with the type and category
 * functions, the map comes from getLabelValues of AbstractSecurityFilteredLabelValues, which
 * receives the full argument array. Here only the count of three is enforced and the result
 * logged.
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

@FunctionDescription("Returns the subcategories of the entity's type and category that the user may use, with their texts: the codes of RT_&lt;entity&gt;_SUBCATEGORY that a group of the user is granted under them.")
@FunctionReturnType("Map")
@FunctionArguments({ @FunctionArgument(name = "entityType", type = "String", description = "The entity type, e.g. CASE."), @FunctionArgument(name = "typeCode", type = "String", description = "The type."), @FunctionArgument(name = "categoryCode", type = "String", description = "The category.") })
@FunctionExamples(@FunctionExample(description = "Offers the subcategories of the case's type and category.", code = "  <param name='values' value=\"GetSecurityFilteredSubcategories('CASE', CASE.CASE_TYPE_CD, CASE.CASE_CATEGORY_CD)\" />\n"))
public class GetSecurityFilteredSubcategories extends AbstractSecurityFilteredLabelValues {
	private static final Logger LOGGER = Logger.getLogger(GetSecurityFilteredSubcategories.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// Null or any count but three fails before getLabelValues runs, so args[0] to args[2] are
		// present when it is called, though any of them may still hold null.
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetSecurityFilteredSubcategories requires 3 parameters (entityType, typeCode, categoryCode)");
		}
		LinkedHashMap<String, String> subcategories = getLabelValues(args);
		if (LOGGER.isDebugEnabled()) {
			// Logged as entity type, then type/category, e.g. "CASE T1/C2 subcategories: [S1,
			// S3]".
			LOGGER.debug(String.format("%s %s/%s subcategories: %s", args[0], args[1], args[2], subcategories.keySet()));
		}
		return subcategories;
	}

	public int getArgumentCount() {
		return 3;
	}
}
