/*
 * Expression function that parses text written in the user's preferred date-time pattern into a
 * java.sql.Timestamp. Blank input short-circuits to null. Otherwise DateUtil supplies the pattern
 * for the request's locale, SimpleDateFormat parses strictly, and a mismatch is reported as an
 * EvaluationException naming the input and the pattern.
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

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@FunctionDescription("Reads a timestamp written in the user's preferred date-time pattern (the request's locale); a blank string gives null.")
@FunctionReturnType("Timestamp")
@FunctionArguments({ @FunctionArgument(name = "text", type = "String", description = "The date and time as text.") })
@FunctionExamples(@FunctionExample(description = "Stores a date and time typed into a text field.", code = "  <set name=\"X_REPORT.X_FILED_DTTM\" value=\"GetTimestampFromString(TEMP.FILED_TEXT)\" />\n"))
public class GetTimestampFromString extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetTimestampFromString.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetTimestampFromString requires 1 parameter, the text");
		}
		// Null, empty and whitespace-only values return null before the request or the pattern is
		// touched, so clearing a field stores null instead of failing to parse.
		if (args[0] == null || StringUtils.isBlank(args[0].toString())) {
			return null;
		}
		Locale locale = ((HttpServletRequest) getContext().getValue("REQUEST")).getLocale();
		// A new SimpleDateFormat per call, since that class keeps parse state and is not
		// thread-safe; the same locale supplies both the pattern and the month and day names.
		SimpleDateFormat format = new SimpleDateFormat(DateUtil.getPreferredDateTimePattern(locale), locale);
		// Strict parsing makes out-of-range fields, e.g. month 13 or day 32, fail instead of
		// rolling over into the next year or month.
		format.setLenient(false);
		try {
			// Surrounding spaces are trimmed first; DateFormat.parse(String) reads from the start
			// of the text, so characters after a full match are not checked.
			Timestamp timestamp = new Timestamp(format.parse(args[0].toString().trim()).getTime());
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("%s -> %s", args[0], timestamp));
			}
			return timestamp;
		} catch (ParseException e) {
			// The original ParseException is kept as the cause, and the pattern shown is the one
			// actually used for this locale.
			throw new EvaluationException("GetTimestampFromString: \"" + args[0] + "\" does not match " + format.toPattern(), e);
		}
	}

	public int getArgumentCount() {
		return 1;
	}
}
