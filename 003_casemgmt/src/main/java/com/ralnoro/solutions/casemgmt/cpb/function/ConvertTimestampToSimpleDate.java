/*
 * Expression function that drops the time of day from a Date or Timestamp argument and returns a
 * new Date at midnight of the same day. DateUtils.truncate works in the JVM's default time zone. A
 * null argument gives null.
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

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;

@FunctionDescription("Returns the day of a timestamp as a plain Date (time of day dropped); null gives null.")
@FunctionReturnType("Date")
@FunctionArguments({ @FunctionArgument(name = "timestamp", type = "Timestamp", description = "The timestamp.") })
@FunctionExamples(@FunctionExample(description = "Fills a date field with the day the case was opened.", code = "  <set name=\"X_REPORT.X_ACTIVITY_START_DT\" value=\"ConvertTimestampToSimpleDate(CASE.OPEN_DTTM)\" />\n"))
public class ConvertTimestampToSimpleDate extends Function {
	private static final Logger LOGGER = Logger.getLogger(ConvertTimestampToSimpleDate.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("ConvertTimestampToSimpleDate requires 1 parameter, the timestamp");
		}
		// The cast needs a java.util.Date or a subclass such as java.sql.Timestamp, and any other
		// type throws ClassCastException. Truncating to Calendar.DATE sets the hour, minute,
		// second and millisecond to zero, so 14:35:10.250 becomes 00:00:00.000 on that day.
		Date date = args[0] == null ? null : DateUtils.truncate((Date) args[0], Calendar.DATE);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s -> %s", args[0], date));
		}
		return date;
	}

	public int getArgumentCount() {
		return 1;
	}
}
