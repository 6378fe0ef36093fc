/* Stand-in for the screen framework: date formats made once per request thread, by pattern and locale (they are not thread-safe). */
package com.ralnoro.solutions.cpb.web.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DateFormatCache {
	private final Map<String, DateFormat> formats = new HashMap<String, DateFormat>();

	public DateFormat getDateFormat(String pattern, Locale locale) {
		String key = pattern + "|" + locale;
		DateFormat format = formats.get(key);
		if (format == null) {
			format = new SimpleDateFormat(pattern, locale);
			formats.put(key, format);
		}
		return format;
	}
}
