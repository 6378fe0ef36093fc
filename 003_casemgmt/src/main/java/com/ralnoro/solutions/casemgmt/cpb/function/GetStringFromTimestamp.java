/*
 * Expression function that formats one value with the user's preferred date-time pattern through
 * DateUtil.formatPreferredDateTime. The locale is taken from the servlet request stored in the
 * evaluation context under "REQUEST".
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
import com.ralnoro.solutions.cpb.util.DateUtil;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

@FunctionDescription("Formats a timestamp in the user's preferred date-time pattern (the request's locale); null gives an empty string.")
@FunctionReturnType("String")
@FunctionArguments({ @FunctionArgument(name = "timestamp", type = "Timestamp", description = "The timestamp.") })
@FunctionExamples(@FunctionExample(description = "Shows when the case was opened.", code = "  <set name=\"TEMP.OPENED\" value=\"GetStringFromTimestamp(CASE.OPEN_DTTM)\" />\n"))
public class GetStringFromTimestamp extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetStringFromTimestamp.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetStringFromTimestamp requires 1 parameter, the timestamp");
		}
		// The cast is to Date, not Timestamp, so a plain Date is also accepted and shown with a
		// time part. Any non-Date value throws ClassCastException, and null passes the cast
		// unchanged to DateUtil. The REQUEST lookup runs on every call, null included.
		String text = DateUtil.formatPreferredDateTime((Date) args[0], ((HttpServletRequest) getContext().getValue("REQUEST")).getLocale());
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s -> %s", args[0], text));
		}
		return text;
	}

	public int getArgumentCount() {
		return 1;
	}
}
