package com.ralnoro.solutions.casemgmt.export;

import javax.servlet.http.HttpServletRequest;

/**
 * What an Excel export writes: a header row (frozen or not), code or display values of coded and
 * user columns, dates as dates or ISO text, hyperlinks. Each is a request parameter of the same
 * name ("true"/"false"); a missing one keeps its default.
 */
public class ExcelOptions {
	private boolean showTitleRow = true;
	private boolean freezeFirstRow = true;
	private boolean exportCodeDisplayValues = false;
	private boolean exportDateDisplayValues = true;
	private boolean showHyperlinks = true;

	/**
	 * Each option starts from its field default, so a parameter the request leaves out keeps that
	 * default.
	 */
	public static ExcelOptions getFromRequest(HttpServletRequest request) {
		ExcelOptions options = new ExcelOptions();
		options.showTitleRow = get(request, "showTitleRow", options.showTitleRow);
		options.freezeFirstRow = get(request, "freezeFirstRow", options.freezeFirstRow);
		options.exportCodeDisplayValues = get(request, "exportCodeDisplayValues", options.exportCodeDisplayValues);
		options.exportDateDisplayValues = get(request, "exportDateDisplayValues", options.exportDateDisplayValues);
		options.showHyperlinks = get(request, "showHyperlinks", options.showHyperlinks);
		return options;
	}

	private static boolean get(HttpServletRequest request, String name, boolean defaultValue) {
		String value = request.getParameter(name);
		// Boolean.parseBoolean gives true only for "true" in any case; "yes", "1" or an empty
		// value give false, not the default.
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	public boolean getShowTitleRow() {
		return showTitleRow;
	}

	public boolean getFreezeFirstRow() {
		return freezeFirstRow;
	}

	public boolean getExportCodeDisplayValues() {
		return exportCodeDisplayValues;
	}

	public boolean getExportDateDisplayValues() {
		return exportDateDisplayValues;
	}

	public boolean getShowHyperlinks() {
		return showHyperlinks;
	}
}
