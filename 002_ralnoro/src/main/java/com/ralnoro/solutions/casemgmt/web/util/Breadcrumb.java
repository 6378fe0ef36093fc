/*
 * Holds one step of a per-session navigation trail: the URL to return to, its query string, an
 * optional locked entity and the menu action whose label shows the step. The simpler constructors
 * pick a default return action from the page title and referrer through
 * getDefaultReturnMenuAction, and every constructor ends in the six-argument one. getFullURL joins
 * URL and query string, either escaped for JavaScript inside HTML or not. equals and hashCode
 * decide when two crumbs are the same step, which BreadcrumbUtil relies on to avoid pushing
 * duplicates. A removal flag lets a crumb be marked now and removed by a later call.
 */
package com.ralnoro.solutions.casemgmt.web.util;

import com.ralnoro.fsd.shared.util.QueryString;
import com.ralnoro.fsd.shared.util.StringUtil;
import com.ralnoro.solutions.casemgmt.domain.EntityHandle;
import com.ralnoro.solutions.casemgmt.i18n.AppProperties;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.util.DomainUtil;
import com.ralnoro.solutions.casemgmt.web.menu.MenuAction;

import org.apache.commons.lang.StringUtils;

public class Breadcrumb {
	public static final String SESSION_ATTRIBUTE = "ECM_BREADCRUMB";
	private String url;
	private QueryString queryString;
	private EntityHandle entityHandle;
	private MenuAction menuAction;
	private String lockedByUserID;
	private String unlockLabel;
	/**
	 * Copies of the action's label and tip parameters, taken at construction. One MenuAction
	 * constant can be handed to many crumbs, so these copies are written back onto the action
	 * before each use.
	 */
	private String[] labelParams;
	private String[] tipParams;
	/**
	 * Set by flagForRemoval and read by BreadcrumbUtil.removeLastBreadcrumbIfNeeded; starts false.
	 */
	private boolean markedForRemoval;
	
	public Breadcrumb(String u, QueryString qs, String pageTitle, Referrer referrer) {
		this(u, qs, null, null, null, getDefaultReturnMenuAction(pageTitle, referrer));
	}
	
	public Breadcrumb(String u, QueryString qs, String pageTitle, Referrer referrer, EntityHandle handle, String lockedBy, String unlock) {
		this(u, qs, handle, lockedBy, unlock, getDefaultReturnMenuAction(pageTitle, referrer));
	}
	
	public Breadcrumb(String u, QueryString qs, MenuAction action) {
		this(u, qs, null, null, null, action);
	}
	
	/**
	 * action must not be null, because its label and tip parameters are read here and kept so that
	 * later calls can restore them.
	 */
	public Breadcrumb(String u, QueryString qs, EntityHandle handle, String lockedBy, String unlock, MenuAction action) {
		this.url = u;
		this.queryString = qs;
		this.entityHandle = handle;
		this.lockedByUserID = lockedBy;
		this.menuAction = action;
		this.unlockLabel = unlock;
		this.markedForRemoval = false;
		this.labelParams = menuAction.getLabelParams();
		this.tipParams = menuAction.getTipParams();
	}

	public boolean isMarkedForRemoval() {
		return markedForRemoval;
	}

	public void unflagForRemoval() {
		this.markedForRemoval = false;
	}

	public void flagForRemoval() {
		this.markedForRemoval = true;
	}

	public QueryString getQueryString() {
		return queryString;
	}

	public void setQueryString(QueryString query) {
		this.queryString = query;
	}

	public EntityHandle getEntityHandle() {
		return entityHandle;
	}

	public void setEntityHandle(EntityHandle entityHandle) {
		this.entityHandle = entityHandle;
	}

	public String getBaseURL() {
		return url;
	}

	public void setBaseURL(String url) {
		this.url = url;
	}

	public String getLockedByUserID() {
		return lockedByUserID;
	}

	public void setLockedByUserID(String lockedByUserID) {
		this.lockedByUserID = lockedByUserID;
	}

	public String getUnlockLabel() {
		return unlockLabel;
	}

	public void setUnlockLabel(String unlockLabel) {
		this.unlockLabel = unlockLabel;
	}

	/**
	 * The result depends only on this crumb's unescaped full URL, not on the arguments.
	 */
	public String getReturnActionJavaScript(EntityHandle currentEntity, String lockedByUserID) {
		return BreadcrumbUtil.getReturnActionJavaScript(getFullURL(false));
	}
	
	public String getFullURL() {
		return getFullURL(true);
	}
	
	/**
	 * Returns url alone when there is no query string. The separator is "&" if url already has a
	 * "?", otherwise "?". Example: url "/app/View.do?x=1" with query key=5 gives
	 * "/app/View.do?x=1&key=5". The escaped form escapes the unencoded query for JavaScript in
	 * HTML; the other form uses QueryString.toString.
	 */
	private String getFullURL(boolean escapeForJS) {
		if (queryString == null) return url;

		String separator = "?";
		if (url.contains("?")) separator = "&";
		
		String queryStr = escapeForJS ? 
				StringUtil.escapeJSForHTML(queryString.toUnencodedString())
				:
				queryString.toString();

		return url + separator + queryStr;
	}
	
	/**
	 * Restores this crumb's parameters onto the possibly shared action before resolving the label
	 * in the user's locale. Returns null when there is no action.
	 */
	public String getLabel() {
		if (menuAction == null) return null;
		menuAction.setLabelParams(labelParams);
		menuAction.setTipParams(tipParams);
		return menuAction.getActionLabel(ServiceLocator.getLocaleResolver().getUserLocale());
	}
	
	public MenuAction getMenuAction() {
		menuAction.setLabelParams(labelParams);
		menuAction.setTipParams(tipParams);
		return menuAction;
	}
	
	/**
	 * Maps a referrer to a return action. Single-entity referrers get a fixed action, and list
	 * referrers get the generic-title action with their search header text as its only parameter;
	 * for example, CASES gives RETURN_TO_GENERIC_TITLE with the cases search header. referrer must
	 * not be null, since switching on null throws NullPointerException.
	 */
	public static MenuAction getDefaultReturnMenuAction(String title, Referrer referrer) {
		// A blank title such as "  " becomes null, so the default branch falls back to
		// RETURN_TO_LIST.
		String pageTitle = StringUtils.isBlank(title)
		                     ? null
		                     : title;
		
		MenuAction action;
		String[] params = null;
		switch (referrer) {
			case CASE:
				action = MenuAction.RETURN_TO_CASE;
				break;
			case EFILE:
				action = MenuAction.RETURN_TO_EFILE;
				break;
			case INCIDENT:
				action = MenuAction.RETURN_TO_INCIDENT;
				break;
			case PARTY:
				action = MenuAction.RETURN_TO_PARTY;
				break;
			case RR:
				action = MenuAction.RETURN_TO_REPORT;
				break;
			case CASES:
				action = MenuAction.RETURN_TO_GENERIC_TITLE;
				params = new String[] { AppProperties.getProperty("section.search.cases.header.txt") };
				break;
			case EFILES:
				action = MenuAction.RETURN_TO_GENERIC_TITLE;
				params = new String[] { AppProperties.getProperty("section.search.efiles.header.txt") };
				break;
			case INCIDENTS:
				action = MenuAction.RETURN_TO_GENERIC_TITLE;
				params = new String[] { AppProperties.getProperty("section.search.incidents.header.txt") };
				break;
			case PARTIES:
				action = MenuAction.RETURN_TO_GENERIC_TITLE;
				params = new String[] { AppProperties.getProperty("section.search.parties.header.txt") };
				break;
			case REPORTS:
				action = MenuAction.RETURN_TO_GENERIC_TITLE;
				params = new String[] { AppProperties.getProperty("section.search.reports.header.txt") };
				break;
			// Any other referrer: a non-blank title becomes the label parameter, otherwise the
			// list return action is used.
			default:
				if (StringUtils.isBlank(pageTitle)) {
					action = MenuAction.RETURN_TO_LIST;
				} else {
					action = MenuAction.RETURN_TO_GENERIC_TITLE;
					params = new String[] { pageTitle };
				}
		}
		
		// params stays null for the fixed actions, which clears any parameters an earlier call
		// left on the same constant.
		action.setLabelParams(params);
		action.setTipParams(params);
		
		return action;
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
    public String toString() {
		final String TAB = ", ";

		StringBuilder retValue = new StringBuilder();

		retValue.append("Breadcrumb ( ")
			.append(super.toString()).append(TAB)
			.append("url = ").append(this.url).append(TAB)
			.append("queryString = ").append(this.queryString).append(TAB)
			.append("entityHandle = ").append(this.entityHandle).append(TAB)
			.append("menuAction = ").append(this.menuAction).append(TAB)
			.append("lockedByUserID = ").append(this.lockedByUserID).append(TAB)
			.append("unlockLabel = ").append(this.unlockLabel).append(TAB)
			.append("markedForRemoval = ").append(this.markedForRemoval).append(" )");

		return retValue.toString();
	}

	/**
	 * Crumbs without a handle hash by url only. This stays consistent with equals, since equal
	 * crumbs of that kind share the same url.
	 */
	@Override
	public int hashCode() {
		// Crumbs with an entity are equal by their handles alone, the others need the same URL.
		return entityHandle != null ? DomainUtil.hashCode(entityHandle) : DomainUtil.hashCode(url);
	}

	@Override
	public boolean equals(Object obj) {
		// The branch is chosen by this crumb's handle alone; when it has none, url must be
		// non-null.
		if (obj == null || !(obj instanceof Breadcrumb)) return false;
		
		Breadcrumb crumb = (Breadcrumb) obj;
		if (this.entityHandle == null) {
			return this.url.equals(crumb.url) && queryStringsEqual(this.queryString, crumb.queryString);
		} else {
			return entityHandlesEqual(this.entityHandle, crumb.entityHandle);
		}
	}

	/**
	 * Two null query strings are equal, and one null one is not. Otherwise the referrers must
	 * match, and then only the identifying parameters count. Example: two CASE queries with the
	 * same key and objectType but different sort parameters are equal.
	 */
	public static boolean queryStringsEqual(QueryString qs1, QueryString qs2) {
		if (qs1 == null) {
			return qs2 == null;
		} else if (qs2 == null) {
			return false;
		}

		Referrer referrer = Referrer.getReferrer(qs1);
		if (!referrer.equals(Referrer.getReferrer(qs2))) return false;

		switch (referrer) {
			case CASE:
			case EFILE:
			case INCIDENT:
			case PARTY:
			case RR:
				return StringUtils.equals(qs1.getParameter("key"), qs2.getParameter("key")) &&
				       StringUtils.equals(qs1.getParameter("objectType"), qs2.getParameter("objectType"));
			// Generic viewer pages are identified by their UI definition and menu selection.
			case GENERIC_VIEWER:
				return StringUtils.equals(qs1.getParameter("uiDefinitionName"), qs2.getParameter("uiDefinitionName")) &&
				       StringUtils.equals(qs1.getParameter("menuSelection"), qs2.getParameter("menuSelection"));
		}
		
		// For any other referrer, matching referrers are enough.
		return true;
	}

	/**
	 * A null first handle matches only a null second one; otherwise EntityHandle.equals decides.
	 */
	private boolean entityHandlesEqual(EntityHandle handle1, EntityHandle handle2) {
		if (handle1 == null) {
			return handle2 == null;
		}
		
		return handle1.equals(handle2);
	}
}
