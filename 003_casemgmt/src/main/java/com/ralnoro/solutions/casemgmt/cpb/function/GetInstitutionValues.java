/*
 * Returns the financial item service's institution map unchanged, as the value list for a choice,
 * after logging its keys at debug level.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;

import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

@FunctionDescription("Returns the financial institutions: the key of each to its name.")
@FunctionReturnType("Map")
@FunctionExamples(@FunctionExample(description = "Offers the institutions a report may be filed for.", code = "  <param name='values' value='GetInstitutionValues()' />\n"))
public class GetInstitutionValues extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetInstitutionValues.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// A null argument array counts as no arguments. Because getArgumentCount is 0, only a
		// non-null array with any element fails.
		if (args != null && args.length != getArgumentCount()) {
			throw new EvaluationException("GetInstitutionValues takes no parameters");
		}
		// The map is a LinkedHashMap, so it iterates in the order the service filled it, and that
		// is the order a choice offers.
		LinkedHashMap<String, String> institutions = ServiceLocator.getFinancialItemService().getInstitutionValues();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("institutions: " + institutions.keySet());
		}
		return institutions;
	}

	public int getArgumentCount() {
		return 0;
	}
}
