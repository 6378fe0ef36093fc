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

import java.sql.Timestamp;
import java.util.Date;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

@FunctionDescription("Formats a timestamp in the user's preferred date-time pattern and any other date in the preferred date pattern; null gives an empty string.")
@FunctionReturnType("String")
@FunctionArguments({ @FunctionArgument(name = "value", type = "Date", description = "The date or timestamp.") })
@FunctionExamples(@FunctionExample(description = "Shows a field that is a date on some entities and a timestamp on others.", code = "  <set name=\"TEMP.WHEN\" value=\"GetStringFromDateOrTimestamp(TEMP.EVENT_DATE)\" />\n"))
public class GetStringFromDateOrTimestamp extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetStringFromDateOrTimestamp.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetStringFromDateOrTimestamp requires 1 parameter, the date or timestamp");
		}
		// The context must hold an HttpServletRequest under "REQUEST"; a value of another class
		// fails the cast.
		Locale locale = ((HttpServletRequest) getContext().getValue("REQUEST")).getLocale();
		// java.sql.Timestamp is a subclass of java.util.Date, so testing for Timestamp is what
		// separates the two: a Timestamp gets the date-time pattern and a plain Date only the date
		// pattern. Null fails instanceof and takes the date branch; a non-Date argument throws
		// ClassCastException.
		String text = args[0] instanceof Timestamp ? DateUtil.formatPreferredDateTime((Date) args[0], locale)
				: DateUtil.formatPreferredDate((Date) args[0], locale);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s -> %s", args[0], text));
		}
		return text;
	}

	public int getArgumentCount() {
		return 1;
	}
}
