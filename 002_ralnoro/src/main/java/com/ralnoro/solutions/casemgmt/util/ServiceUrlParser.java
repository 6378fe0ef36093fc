package com.ralnoro.solutions.casemgmt.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServiceUrlParser
{

	private static final String REGEX = "(https?://[^/]+[:\\d+]?/[^/\\?]+)[/\\?]?.*";
	private static final Pattern PATTERN = Pattern.compile(REGEX);

	/**
	 * serviceUrl should be in the format of this example: https://server.example:1234/SASLogon
	 * 
	 * @param url
	 * @return the service url if the string matches the pattern, null if the pattern cannot be found
	 */
	public static String getService(String url)
	{
		Matcher m = PATTERN.matcher(url);
		if (m.matches()) return m.group(1);
		return null;
	}
}
