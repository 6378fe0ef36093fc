/*
 * Validation function that accepts a birth date unless it lies after the current moment; a null
 * date passes.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;

import java.util.Date;

import org.apache.log4j.Logger;

@FunctionDescription("Tells whether a SAR subject's birth date may be filed: it lies no later than today. A missing date passes (required fields are checked apart).")
@FunctionReturnType("Boolean")
@FunctionArguments({ @FunctionArgument(name = "birthDate", type = "Date", description = "The birth date.") })
@FunctionExamples(@FunctionExample(description = "Refuses a birth date in the future.", code = "  <validation test=\"ValidSARBirthDate(X_SUSPECT.X_BIRTH_DT)\" message=\"x_suspect.birth_dt.invalid.txt\" />\n"))
public class ValidSARBirthDate extends Function {
	private static final Logger LOGGER = Logger.getLogger(ValidSARBirthDate.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("ValidSARBirthDate requires 1 parameter, the birth date");
		}
		// The date is compared with new Date(), which includes the time of day. So today at
		// midnight is valid, while a time later today or any day after fails. The argument must be
		// a java.util.Date or null; any other type throws ClassCastException.
		boolean valid = args[0] == null || !((Date) args[0]).after(new Date());
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("SAR birth date %s valid: %s", args[0], valid));
		}
		return Boolean.valueOf(valid);
	}

	public int getArgumentCount() {
		return 1;
	}
}
