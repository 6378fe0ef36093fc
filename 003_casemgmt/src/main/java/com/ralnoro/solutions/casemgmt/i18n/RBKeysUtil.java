package com.ralnoro.solutions.casemgmt.i18n;

/**
 * Builds the message keys of a field's texts from its qualified name (TABLE.FIELD): the name in
 * lower case after "field.", for example <code>CASE.CASE_ID</code> has the label key
 * <code>field.case.case_id.label.txt</code>.
 */
public final class RBKeysUtil {

	private static final String FIELD_PREFIX = "field.";

	private RBKeysUtil() {
	}

	/**
	 * @return the key of the label shown beside an input of the field
	 */
	public static String getLabelRBKey(String name) {
		// toLowerCase without a locale uses the JVM's default locale for the conversion.
		return FIELD_PREFIX + name.toLowerCase() + ".label.txt";
	}

	/**
	 * @return the key of the title of a table column showing the field
	 */
	public static String getHeaderTitleRBKey(String name) {
		// "CASE.CASE_ID" gives "field.case.case_id.header.txt".
		return FIELD_PREFIX + name.toLowerCase() + ".header.txt";
	}
}
