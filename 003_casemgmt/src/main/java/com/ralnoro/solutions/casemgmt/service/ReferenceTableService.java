package com.ralnoro.solutions.casemgmt.service;

import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * The reference tables: code lists with the text shown for each code.
 */
public interface ReferenceTableService {

	/**
	 * @param includeInactive whether codes no longer offered for new values are included
	 * @return code to text, in the table's display order
	 */
	LinkedHashMap<String, String> getReferenceTableValues(String tableName, boolean includeInactive);

	/**
	 * @return the text of the code in the user's locale, or null when the table has no such code
	 */
	String getReferenceTableValue(String tableName, String code);

	/**
	 * @return the text of the code in the locale, or null when the table has no such code
	 */
	String getReferenceTableValue(String tableName, String code, Locale locale);
}
