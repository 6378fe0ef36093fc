/* Stand-in for the screen framework: helpers for date patterns. */
package com.ralnoro.solutions.cpb.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class DateTimeUtil {
	private DateTimeUtil() {
	}

	/** Turns a two-digit year ("yy") into a four-digit one ("yyyy"); longer year fields stay. */
	public static String widenYearFormat(String pattern) {
		return pattern.replaceAll("(?<!y)yy(?!y)", "yyyy");
	}

	/** The pattern in the locale's own pattern letters, as shown to a user. */
	public static String formatPatternForDisplay(String pattern, Locale locale) {
		return new SimpleDateFormat(pattern, locale).toLocalizedPattern();
	}
}
