/* Stand-in for the screen framework: the user's preferred date and date-time patterns (the locale's short forms, four-digit years). */
package com.ralnoro.solutions.cpb.util;

import com.ralnoro.solutions.cpb.web.util.DateFormatCache;
import com.ralnoro.solutions.cpb.web.util.DateFormatCacheHolder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtil {
	private DateUtil() {
	}

	public static String getPreferredDateDisplayPattern(Locale locale) {
		return DateTimeUtil.widenYearFormat(((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, locale)).toPattern());
	}

	public static String getPreferredDateTimePattern(Locale locale) {
		return DateTimeUtil.widenYearFormat(
				((SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale)).toPattern());
	}

	public static String getPreferredDateTimeDisplayPattern(Locale locale) {
		return getPreferredDateTimePattern(locale);
	}

	public static String formatPreferredDate(Date date, Locale locale) {
		return format(date, getPreferredDateDisplayPattern(locale), locale);
	}

	public static String formatPreferredDateTime(Date date, Locale locale) {
		return format(date, getPreferredDateTimePattern(locale), locale);
	}

	/** Uses the request thread's cached format when there is one. */
	private static String format(Date date, String pattern, Locale locale) {
		if (date == null) {
			return "";
		}
		DateFormatCache cache = DateFormatCacheHolder.get();
		return (cache == null ? new SimpleDateFormat(pattern, locale) : cache.getDateFormat(pattern, locale)).format(date);
	}
}
