/*
 * Tells expressions whether a product is licensed by passing its name to LicenseCheck.isLicensed
 * and returning the answer as a Boolean.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.services.license.LicenseCheck;
import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;

import org.apache.log4j.Logger;

@FunctionDescription("Tells whether the licence check grants the product.")
@FunctionReturnType("Boolean")
@FunctionArguments({ @FunctionArgument(name = "product", type = "String", description = "The name of the product.") })
@FunctionExamples(@FunctionExample(description = "Shows a tab only when its product is licensed.", code = "  <tab name='network' enabled=\"IsProductLicensed('SocialNetworkAnalysis')\" />\n"))
public class IsProductLicensed extends Function {
	private static final Logger LOGGER = Logger.getLogger(IsProductLicensed.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// Exactly one argument, the product name, is accepted.
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("IsProductLicensed requires 1 parameter, the name of the product");
		}
		// String.valueOf turns a null argument into the text "null", which is passed on as the
		// product name.
		boolean licensed = LicenseCheck.isLicensed(String.valueOf(args[0]));
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s licensed: %s", args[0], licensed));
		}
		return Boolean.valueOf(licensed);
	}

	public int getArgumentCount() {
		return 1;
	}
}
