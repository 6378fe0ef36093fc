/*
 * Gives each action a localized label and tip from the application messages, and builds menu items
 * and buttons that carry that label for a request. The label and tip are formatted with the
 * parameter arrays held on the enum constant itself, so values set through the setters stay on
 * that shared constant for every later caller until they are set again. Menu items and buttons get
 * their locale through getLocale, which prefers the locale resolver's user locale over the
 * request's.
 */
package com.ralnoro.solutions.casemgmt.web.menu;

import com.ralnoro.solutions.casemgmt.i18n.AppProperties;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.cpb.button.Button;
import com.ralnoro.solutions.cpb.menu.MenuItem;

import java.text.MessageFormat;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * The actions offered in menus, breadcrumbs and button bars. The label of an action is the text
 * <code>menuAction.&lt;NAME&gt;.label.txt</code>, its tip <code>menuAction.&lt;NAME&gt;.tip.txt</code>
 * (the label when there is none); both may take <code>{0}</code> parameters.
 */
public enum MenuAction {
	CASE_VIEW, CASE_EDIT, ENTITY_LOCK, ENTITY_UNLOCK, CASE_REASSIGN, CASE_ATTACHMENTS, CASE_PRINT_REPORT,
	CASE_GENERATE_PRINT_REPORT, CASE_INCIDENT_ADD, CASE_INCIDENT_CANCEL, GENERATE_EFILE, DEBUG,
	INCIDENT_VIEW_INCIDENT, INCIDENT_EDIT_INCIDENT, INCIDENT_REASSIGN, INCIDENT_RELATED_CASES, INCIDENT_NEW_CASE,
	INCIDENT_ATTACHMENTS, RETURN_TO_CASE, RETURN_TO_EFILE, RETURN_TO_INCIDENT, RETURN_TO_PARTY, RETURN_TO_REPORT,
	RETURN_TO_GENERIC_TITLE, RETURN_TO_LIST, WELCOME, SEARCH, SEARCH_CLEAR, SEARCH_RESET;

	/**
	 * When null, the label message is returned exactly as stored, without MessageFormat
	 * processing.
	 */
	private String[] labelParams;
	private String[] tipParams;

	public String[] getLabelParams() {
		return labelParams;
	}

	public void setLabelParams(String[] labelParams) {
		this.labelParams = labelParams;
	}

	public String[] getTipParams() {
		return tipParams;
	}

	public void setTipParams(String[] tipParams) {
		this.tipParams = tipParams;
	}

	public String getActionLabel(Locale locale) {
		// The key comes from the constant's name; for CASE_EDIT it is
		// menuAction.CASE_EDIT.label.txt.
		return format(AppProperties.getMessage("menuAction." + name() + ".label.txt", locale), labelParams, locale);
	}

	public String getActionTip(Locale locale) {
		String key = "menuAction." + name() + ".tip.txt";
		// The tip is formatted with tipParams, not labelParams; the label, with its own
		// parameters, is used only when the tip key is not defined at all.
		return AppProperties.hasProperty(key) ? format(AppProperties.getMessage(key, locale), tipParams, locale)
				: getActionLabel(locale);
	}

	private static String format(String pattern, String[] params, Locale locale) {
		// For example, the pattern "Case {0}" with params {"12"} gives "Case 12"; with null params
		// even quotes and braces are left as written.
		return params == null ? pattern : new MessageFormat(pattern, locale).format(params);
	}

	private static Locale getLocale(HttpServletRequest request) {
		// The resolver may be absent, and so may its user locale; in either case the request's
		// locale is used.
		Locale locale = ServiceLocator.getLocaleResolver() == null ? null
				: ServiceLocator.getLocaleResolver().getUserLocale();
		return locale != null ? locale : request.getLocale();
	}

	public MenuItem createMenuItem(String url, String javaScript, HttpServletRequest request, boolean newWindow) {
		return createMenuItem(url, javaScript, request, newWindow, true);
	}

	/**
	 * @param newWindow whether the URL opens in a new window
	 */
	public MenuItem createMenuItem(String url, String javaScript, HttpServletRequest request, boolean newWindow,
			boolean enabled) {
		// The item's id is the constant's name, so the page can tell items apart by their action.
		MenuItem item = new MenuItem(name(), getActionLabel(getLocale(request)), url);
		item.setOnClick(javaScript);
		item.setEnabled(enabled);
		if (newWindow) {
			// Without newWindow the target is left as MenuItem sets it.
			item.setTarget("_blank");
		}
		return item;
	}

	public Button createButton(String onClick, HttpServletRequest request) {
		return createButton(onClick, request, true);
	}

	public Button createButton(String onClick, HttpServletRequest request, boolean enabled) {
		// The button's id is the constant's name; createButtonWithID lets a caller give another id
		// when one page needs two buttons for the same action.
		return createButtonWithID(name(), onClick, request, enabled);
	}

	public Button createSubmitButton(String onClick, HttpServletRequest request) {
		return createButton(onClick, request, true);
	}

	public Button createButtonWithID(String id, String onClick, HttpServletRequest request) {
		return createButtonWithID(id, onClick, request, true);
	}

	private Button createButtonWithID(String id, String onClick, HttpServletRequest request, boolean enabled) {
		Button button = new Button(id, getActionLabel(getLocale(request)), onClick);
		button.setEnabled(enabled);
		return button;
	}
}
