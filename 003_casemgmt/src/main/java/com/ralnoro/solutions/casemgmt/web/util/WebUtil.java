package com.ralnoro.solutions.casemgmt.web.util;

import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.Case;
import com.ralnoro.solutions.casemgmt.domain.Entity;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.domain.Incident;
import com.ralnoro.solutions.casemgmt.i18n.AppProperties;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.util.Capability;
import com.ralnoro.solutions.casemgmt.util.UserDisplayUtil;
import com.ralnoro.solutions.cpb.button.Button;
import com.ralnoro.solutions.cpb.messages.MessageType;
import com.ralnoro.solutions.cpb.messages.Messages;
import com.ralnoro.svcs.attachments.client.Attachment;
import com.ralnoro.svcs.audit.client.Audit;

import java.io.IOException;
import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.Globals;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Page and message plumbing of the web layer: messages shown on the next page, page title, main
 * menu, capability checks, allowed redirects, entity URLs, user lists and per-request settings.
 */
public final class WebUtil {
	private static final Logger LOGGER = Logger.getLogger(WebUtil.class);

	/** The request attribute holding the page title. */
	public static final String PAGE_TITLE = "pageTitle";

	/** The request attribute that turns on the main menu of the layout page. */
	public static final String SHOW_MAIN_MENU = "showMainMenu";

	private WebUtil() {
	}

	/**
	 * @return whether the page has errors, as screen framework messages or as Struts errors
	 */
	public static boolean hasPageErrors(HttpServletRequest request) {
		ActionMessages errors = (ActionMessages) request.getAttribute(Globals.ERROR_KEY);
		// Either kind fails the page: a Struts error under Globals.ERROR_KEY counts even when the
		// screen framework has none.
		return Messages.get(request).getErrorCount() > 0 || (errors != null && !errors.isEmpty());
	}

	/**
	 * Shows the validation warnings of a draft save, with the note that the entity was saved.
	 */
	public static void setWarningMessagesWithSaveMessage(HttpServletRequest request, ActionMessages warnings,
			BaseEntity entity) {
		Messages messages = Messages.get(request);
		// getTexts drops repeated texts, so each warning shows once per call.
		for (String text : getTexts(warnings)) {
			messages.addWarning(text);
		}
	}

	/** Shows each of the Struts errors as an error message of the page. */
	public static void setErrorMessages(HttpServletRequest request, ActionMessages errors) {
		Messages messages = Messages.get(request);
		for (String text : getTexts(errors)) {
			// Texts already on the page are skipped, so repeated calls, or calls after
			// addErrorMessage, add no duplicates.
			if (!messages.contains(MessageType.ERROR, text)) {
				messages.addError(text);
			}
		}
	}

	/**
	 * ActionMessages.get() returns a raw Iterator, hence the unchecked cast.
	 */
	@SuppressWarnings("unchecked")
	private static Set<String> getTexts(ActionMessages actionMessages) {
		// Keeps the order of the Struts messages while dropping equal texts.
		Set<String> texts = new java.util.LinkedHashSet<String>();
		for (Iterator<ActionMessage> it = actionMessages.get(); it.hasNext();) {
			texts.add(getText(it.next()));
		}
		return texts;
	}

	private static String getText(ActionMessage message) {
		// A resource message is looked up by key with its values; otherwise its key already is the
		// literal text.
		return message.isResource() ? AppProperties.getMessage(message.getKey(), message.getValues())
				: message.getKey();
	}

	public static void setPageTitle(String title, HttpServletRequest request) {
		request.setAttribute(PAGE_TITLE, title);
	}

	public static void addStatusMessage(HttpServletRequest request, String key, Object... args) {
		Messages.get(request).addStatus(AppProperties.getMessage(key, args));
	}

	public static void addErrorMessage(HttpServletRequest request, String key, Object... args) {
		Messages.get(request).addError(AppProperties.getMessage(key, args));
	}

	public static void addWarningMessage(HttpServletRequest request, String key) {
		// Unlike the other add methods, this takes no arguments and shows the property as it is.
		Messages.get(request).addWarning(AppProperties.getProperty(key));
	}

	public static void addInfoMessage(HttpServletRequest request, ActionMessage message) {
		Messages.get(request).addInfo(getText(message));
	}

	public static void showMainMenu(HttpServletRequest request) {
		request.setAttribute(SHOW_MAIN_MENU, Boolean.TRUE);
	}

	/**
	 * @return null when the current user has the capability, else the forward to the page telling
	 *         that he lacks it, in the given layout
	 */
	public static ActionForward capabilityCheckWithForward(Capability capability, HttpServletRequest request,
			WindowLayout layout) {
		// Null tells the action to go on; any forward must be returned at once.
		if (capability.isCurrentUserCapable()) {
			return null;
		}
		LOGGER.warn("User lacks the capability " + capability);
		// The capability name and the layout are enum constant names, so the query needs no
		// encoding.
		return new ActionForward("/NoAccess.do?command=notCapable&capability=" + capability.name()
				+ "&windowLayout=" + layout);
	}

	/**
	 * A redirect may only go to this application or to another one on the same server.
	 * @return the URL when it is allowed, else null
	 */
	public static String getAllowableRedirectDestination(String url, HttpServletRequest request) {
		if (url == null) {
			return null;
		}
		try {
			// The URL is trimmed both for parsing and for the result, so leading spaces cannot
			// change how it is read.
			URI uri = new URI(url.trim());
			// Relative: only a path from the root passes, e.g. "/casemgmt/Case.do"; "Case.do" or
			// "?x=1" gives null. "//host/x" has a host and is checked below.
			if (uri.getScheme() == null && uri.getHost() == null) {
				return uri.getPath() != null && uri.getPath().startsWith("/") ? url.trim() : null;
			}
			int port = uri.getPort() < 0 ? ("https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80) : uri.getPort();
			// Host, port and an http or https scheme must all match; "javascript:..." has no host
			// and gives null.
			return request.getServerName().equalsIgnoreCase(uri.getHost()) && port == request.getServerPort()
					&& ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
					? url.trim() : null;
		} catch (java.net.URISyntaxException e) {
			// A URL that does not parse, e.g. one with a space inside, gives null instead of an
			// exception.
			return null;
		}
	}

	/** @return the error page's path, with the window layout of the request */
	public static String getErrorRedirectUrl(HttpServletRequest request, String errorPage) {
		// getWindowLayout falls back to MAIN_DIALOG, so the query always names a layout.
		return errorPage + "?windowLayout=" + WindowLayout.getWindowLayout(request);
	}

	/**
	 * @return the members of the groups or roles (comma separated), with the case's investigator
	 */
	public static ComboBoxModel getUsersComboModel(String groupOrRoleNames, Case caseObj) {
		// TreeSet sorts by user id and merges users found in several groups or again as
		// investigator.
		Set<String> users = new TreeSet<String>();
		if (groupOrRoleNames != null) {
			// Names are trimmed, and blank pieces such as those from "a,,b" or a trailing comma
			// are skipped.
			for (String name : groupOrRoleNames.split(",")) {
				if (StringUtils.isNotBlank(name)) {
					users.addAll(ServiceLocator.getWIPUserInfoService().getMembers(name.trim()));
				}
			}
		}
		// The investigator stays selectable even when in none of the groups.
		if (caseObj != null && caseObj.getInvestigatorUserId() != null) {
			users.add(caseObj.getInvestigatorUserId());
		}
		return createUsersComboModel(users);
	}

	/** @return the users who may edit the incident: the members of the incident's user groups */
	public static ComboBoxModel getUsersComboModel(Incident incident) {
		Set<String> users = new TreeSet<String>();
		// incident must not be null; an incident with no user groups gives an empty model.
		for (String group : ServiceLocator.getIncidentService().getUserGroups(incident.getKey())) {
			users.addAll(ServiceLocator.getWIPUserInfoService().getMembers(group));
		}
		return createUsersComboModel(users);
	}

	private static ComboBoxModel createUsersComboModel(Set<String> userIds) {
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		for (String userId : userIds) {
			// Each element is a pair {user id, display name}, in user id order.
			model.addElement(new String[] { userId, UserDisplayUtil.getUserDisplayName(userId) });
		}
		return model;
	}

	/** @return the Struts action showing entities of the type, e.g. Case.do */
	public static String getActionForEntityType(EntityType type) {
		// type must not be null, as a switch on a null enum throws NullPointerException; other
		// types fall back to Welcome.do.
		switch (type) {
			case CASE:
				return "Case.do";
			case INCIDENT:
				return "Incident.do";
			case PARTY:
				return "Party.do";
			case RR:
				return "Report.do";
			case EFILE:
				return "EFiling.do";
			default:
				return "Welcome.do";
		}
	}

	/**
	 * @param action the entity's action name, e.g. Case
	 * @return the URL (relative to the application) showing the entity in the mode and layout
	 */
	public static String buildEntityURL(String action, long key, ViewMode viewMode, WindowLayout windowLayout) {
		// Enum names are printed and read back case-insensitively. Case, 5, EDITABLE, MAIN_DIALOG
		// gives "Case.do?key=5&viewMode=EDITABLE&windowLayout=MAIN_DIALOG".
		return action + ".do?key=" + key + "&viewMode=" + viewMode + "&windowLayout=" + windowLayout;
	}

	/** Puts each field of the entity into the row, under its qualified name. */
	public static void addEntityFields(Entity entity, Map<String, Object> rowData) {
		// Other entity kinds add nothing; a field of the same name already in the row is
		// overwritten.
		if (entity instanceof BaseEntity) {
			rowData.putAll(((BaseEntity) entity).getAllFields());
		}
	}

	/** Writes the button as an HTML button of the CSS class, disabled when the button is. */
	public static void writeDojoButton(HttpServletRequest request, JspWriter out, Button button, String cssClass)
			throws IOException {
		// Every attribute and the label are HTML-escaped; the browser unescapes onclick before
		// running it, so the script still works.
		out.print("<button type=\"button\" id=\"" + StringEscapeUtils.escapeHtml(button.getId()) + "\" class=\""
				+ StringEscapeUtils.escapeHtml(cssClass) + "\" onclick=\"" + StringEscapeUtils.escapeHtml(button.getOnClick())
				+ "\"" + (button.isEnabled() ? "" : " disabled=\"disabled\"") + ">"
				+ StringEscapeUtils.escapeHtml(button.getLabel()) + "</button>");
	}

	/** The request attribute holding the buttons of the modal dialog's submit bar, as JSON. */
	public static final String MODAL_SUBMIT_BAR_JSON = "modalSubmitBarJson";

	/** Puts the buttons of the modal dialog's submit bar (id, label, onClick, enabled) into the request, as JSON. */
	public static void writeModalSubmitBarJson(HttpServletRequest request, List<Button> buttons) {
		try {
			JSONStringer json = new JSONStringer();
			json.array();
			for (Button button : buttons) {
				// JSONStringer quotes and escapes each value, so labels and scripts need no
				// escaping here.
				json.object().key("id").value(button.getId()).key("label").value(button.getLabel()).key("onClick")
						.value(button.getOnClick()).key("enabled").value(button.isEnabled()).endObject();
			}
			// With no buttons the attribute holds "[]".
			request.setAttribute(MODAL_SUBMIT_BAR_JSON, json.endArray().toString());
		} catch (JSONException e) {
			// The values are only strings and booleans, so this is raised only when array and
			// object calls do not balance.
			throw new IllegalStateException(e);
		}
	}

	/** Writes the buttons in a bar (a div with the id). */
	public static void writeButtonBar(HttpServletRequest request, JspWriter out, List<Button> buttons, String id)
			throws IOException {
		out.print("<div id=\"" + StringEscapeUtils.escapeHtml(id) + "\" class=\"buttonBar\">");
		for (Button button : buttons) {
			writeDojoButton(request, out, button, "button");
		}
		out.print("</div>");
	}

	public static void logRequest(HttpServletRequest request) {
		// The check skips building the string when debug is off; a missing query string logs as
		// empty.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(request.getMethod() + " " + request.getRequestURI() + " "
					+ StringUtils.defaultString(request.getQueryString()));
		}
	}

	public static boolean isInPortlet(HttpServletRequest request) {
		// A portlet container sets this attribute on the requests it dispatches.
		return request.getAttribute("javax.portlet.request") != null;
	}

	public static boolean isFromPortal(HttpServletRequest request) {
		// Only "true" in any case gives true; a missing parameter gives false.
		return Boolean.parseBoolean(request.getParameter("fromPortal"));
	}

	public static void setupBackToPortalAttributes(HttpServletRequest request) {
		request.setAttribute("backToPortal", Boolean.TRUE);
	}

	public static boolean isFromVAHub(HttpServletRequest request) {
		// Only "true" in any case gives true; a missing parameter gives false.
		return Boolean.parseBoolean(request.getParameter("fromHub"));
	}

	public static void setupBackToVAHubAttributes(HttpServletRequest request) {
		request.setAttribute("backToHub", Boolean.TRUE);
	}

	/** Sets the X-Frame-Options header from the metadata setting, SAMEORIGIN when it is blank. */
	public static void setupXFrameOptions(HttpServletResponse response) {
		String option = ServiceLocator.getMetadataRepositoryService().getHttpXFrameOption();
		// A blank setting still sends SAMEORIGIN, so the header is always present.
		response.setHeader("X-Frame-Options", StringUtils.isBlank(option) ? "SAMEORIGIN" : option);
	}

	/** @return the text of an attachment's event: its file name, and its description if it has one */
	public static String getAttachmentEventDescription(Attachment attachment) {
		// E.g. "note.txt - Witness statement", or just "note.txt" when the description is null.
		return attachment.getDescription() == null ? attachment.getName() : attachment.getName() + " - " + attachment.getDescription();
	}

	/**
	 * The script that ends the page's session view when the session times out: after interval
	 * seconds it calls function(url) if named, else goes to url (in a dialog window, or in the top
	 * frame when frames is set); a minute before, unless disableWarning, it shows a warning (centred
	 * when centerWarning).
	 */
	public static String getTimeoutScript(HttpServletRequest request, String url, int interval, String function,
			boolean dialog, boolean disableWarning, boolean frames, boolean centerWarning) {
		// The URL is escaped for a single-quoted JavaScript string; function is put in as it is
		// and must be a plain function name.
		String target = "'" + StringEscapeUtils.escapeJavaScript(url) + "'";
		// A named function comes first, then a dialog window, then the top or current window
		// location.
		String go = StringUtils.isNotBlank(function) ? function + "(" + target + ");"
				: dialog ? "window.open(" + target + ", 'timeout');" : (frames ? "top" : "window") + ".location.href = " + target + ";";
		StringBuilder script = new StringBuilder("<script type=\"text/javascript\">\n");
		// interval is in seconds; multiplying by 1000L works in long, so 1800 gives 1800000 ms
		// without int overflow.
		script.append("setTimeout(function() { ").append(go).append(" }, ").append(interval * 1000L).append(");\n");
		// The warning comes 60 s early, so only intervals over a minute get one: 1800 s warns at
		// 1740 s.
		if (!disableWarning && interval > 60) {
			script.append("setTimeout(function() { var d = document.createElement('div'); d.id = 'timeoutWarning'; ")
					.append("d.style.cssText = '").append(centerWarning ? "position:fixed;top:40%;left:35%;" : "position:fixed;top:0;left:0;")
					.append("'; d.innerHTML = '").append(StringEscapeUtils.escapeJavaScript(AppProperties.getProperty("timeout.warning.txt")))
					.append("'; document.body.appendChild(d); }, ").append((interval - 60) * 1000L).append(");\n");
		}
		return script.append("</script>").toString();
	}

	public static Audit initAudit() {
		return new Audit();
	}

	public static int getPageSize() {
		return ServiceLocator.getMetadataRepositoryService().getTableRecordsPerPage();
	}
}
