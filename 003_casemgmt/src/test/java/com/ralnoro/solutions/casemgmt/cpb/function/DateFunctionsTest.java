/*
 * Checks the date conversion, formatting, parsing and birth-date check functions by evaluating
 * expressions against a web UI context built from a mock GET request. The class-wide setup
 * registers the functions once, before any context exists. Each test then starts from a fresh
 * context that already holds the fixed timestamp under CASE.OPEN_DTTM, so values set by one test
 * never reach another.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ralnoro.solutions.casemgmt.cpb.runtime.ECMRegistry;
import com.ralnoro.solutions.cpb.expr.Expression;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.screendefs.xml.XMLUIDefinitionParser;
import com.ralnoro.solutions.cpb.web.runtime.DefaultWebUIContextFactory;
import com.ralnoro.solutions.cpb.web.runtime.WebUIContext;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.apache.commons.lang.time.DateUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

/**
 * The date functions, each looked up by name through an expression evaluated in a web UI context bound to a
 * German request (patterns dd.MM.yyyy and dd.MM.yyyy, HH:mm). The test runs without the web application's
 * start, so it registers the functions as the start does.
 */
public class DateFunctionsTest {
	/**
	 * GregorianCalendar counts months from zero, so the 2 here is the third month and becomes the
	 * 03 of the expected texts. The 7 seconds let the tests show that minute-level formatting and
	 * parsing drop them.
	 */
	private static final Timestamp OPENED = new Timestamp(new GregorianCalendar(2021, 2, 4, 17, 6, 7).getTimeInMillis());

	private WebUIContext context;

	@BeforeClass
	public static void registerFunctions() {
		// Must run before any expression is evaluated, because each expression finds its function
		// by name among what this call registers.
		ECMRegistry.registerFunctions();
	}

	@Before
	public void createContext() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/casemgmt/report.do");
		request.setSession(new MockHttpSession());
		// The formatting and parsing functions read this locale; the expected texts below only
		// match because of it.
		request.addPreferredLocale(Locale.GERMANY);
		String definition = "<ui-definition type='report'><screen id='main'/></ui-definition>";
		context = DefaultWebUIContextFactory.getInstance(request).createUIContext(
				XMLUIDefinitionParser.parse(new ByteArrayInputStream(definition.getBytes(StandardCharsets.UTF_8)), "test.xml"), null);
		// Set again on every new context, so each test reads the same timestamp without setting it
		// itself.
		context.setValue("CASE.OPEN_DTTM", OPENED);
	}

	/**
	 * Parses the text anew on each call and evaluates it against the current test's context; some
	 * tests expect the EvaluationException this can throw.
	 */
	private Object evaluate(String expression) throws EvaluationException {
		return new Expression(expression).evaluate(context);
	}

	@Test
	public void convertTimestampToSimpleDateDropsTheTimeOfDay() throws Exception {
		// Expects a Date at midnight of the same day, so 17:06:07 is cleared completely.
		assertEquals(new GregorianCalendar(2021, 2, 4).getTime(), evaluate("ConvertTimestampToSimpleDate(CASE.OPEN_DTTM)"));
	}

	@Test
	public void getStringFromTimestampUsesTheDateTimePatternOfTheRequestsLocale() throws Exception {
		// The seconds are not printed: 17:06:07 shows as 17:06.
		assertEquals("04.03.2021, 17:06", evaluate("GetStringFromTimestamp(CASE.OPEN_DTTM)"));
	}

	@Test
	public void getStringFromDateOrTimestampShowsTheTimeOnlyForATimestamp() throws Exception {
		// A plain Date rather than a Timestamp is what leads to the date-only pattern in the first
		// assertion.
		context.setValue("X_SUSPECT.X_BIRTH_DT", new GregorianCalendar(1970, 11, 31).getTime());

		assertEquals("31.12.1970", evaluate("GetStringFromDateOrTimestamp(X_SUSPECT.X_BIRTH_DT)"));
		assertEquals("04.03.2021, 17:06", evaluate("GetStringFromDateOrTimestamp(CASE.OPEN_DTTM)"));
	}

	@Test
	public void getTimestampFromStringReadsTheDateTimePatternAndRefusesAnImpossibleDate() throws Exception {
		// Truncating to the minute removes the 7 seconds, which the parsed text cannot hold.
		assertEquals(DateUtils.truncate(OPENED, java.util.Calendar.MINUTE), evaluate("GetTimestampFromString('04.03.2021, 17:06')"));
		// A blank string yields null rather than an error.
		assertNull(evaluate("GetTimestampFromString(' ')"));
		try {
			// February has no day 31, so parsing must fail here instead of rolling over into the
			// next month.
			evaluate("GetTimestampFromString('31.02.2021, 17:06')");
			fail("31 February was read");
		} catch (EvaluationException expected) {
		}
	}

	@Test
	public void validSARBirthDateRefusesOnlyADateAfterToday() throws Exception {
		// Computed from the current time, so the date is always after today whatever day the test
		// runs.
		context.setValue("TEMP.TOMORROW", DateUtils.addDays(new Date(), 1));
		context.setValue("TEMP.BIRTH_DT", new GregorianCalendar(1970, 11, 31).getTime());

		assertEquals(Boolean.FALSE, evaluate("ValidSARBirthDate(TEMP.TOMORROW)"));
		assertEquals(Boolean.TRUE, evaluate("ValidSARBirthDate(TEMP.BIRTH_DT)"));
		// TEMP.NONE is never set, so the argument is empty and the check still answers true.
		assertEquals(Boolean.TRUE, evaluate("ValidSARBirthDate(TEMP.NONE)"));
	}
}
