/*
 * Reads one field of a financial institution. The key is converted to a Long and the institution
 * is fetched as a map through the financial item service. The value is then looked up under the
 * field name, qualified with INSTITUTION and upper-cased. A missing key, a missing institution or
 * a field absent from the map all give null.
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

import java.util.Map;

import org.apache.log4j.Logger;

@FunctionDescription("Returns a field of the financial institution with the given key (null when there is none).")
@FunctionReturnType("Object")
@FunctionArguments({ @FunctionArgument(name = "institutionKey", type = "Long", description = "The key of the institution."),
		@FunctionArgument(name = "fieldName", type = "String", description = "The field, e.g. INSTITUTION_NM or INSTITUTION_TIN.") })
@FunctionExamples(@FunctionExample(description = "Fills the TIN of the institution chosen on a report.", code = "  <set name=\"X_INSTITUTION.X_TIN\" value=\"GetInstitutionField(X_INSTITUTION.X_INSTITUTION_RK, 'INSTITUTION_TIN')\" />\n"))
public class GetInstitutionField extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetInstitutionField.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetInstitutionField requires 2 parameters, the institution key and the field name");
		}
		Long key = FunctionSupport.toLong(args[0]);
		// A key that converts to null skips the service call entirely.
		Map<String, Object> institution = key == null ? null : ServiceLocator.getFinancialItemService().getInstitution(key.longValue());
		// The whole qualified name is upper-cased after FunctionSupport.qualify, so the map is
		// read with an upper-case key whatever case the caller used.
		Object value = institution == null ? null : institution.get(FunctionSupport.qualify("INSTITUTION", args[1]).toUpperCase());
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Institution %s: %s = %s", key, args[1], value));
		}
		return value;
	}

	public int getArgumentCount() {
		return 2;
	}
}
