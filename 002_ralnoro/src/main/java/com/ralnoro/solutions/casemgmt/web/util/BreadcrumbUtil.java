/*
 * Manages the breadcrumb trail kept as a Stack in the user's session context: the top is the
 * current crumb, a push adds a step and a pop returns to the previous one. Callers push crumbs
 * with addBreadcrumb and read or pop the top. The unlock methods pop crumbs, release their entity
 * locks through the lock service, and may queue a status message. getLastBreadCrumbForMenu finds
 * the crumb a menu should return to, looking beneath the top when the top is the page being shown
 * again, and seeds a fallback crumb when the trail is empty. Pops tolerate EmptyStackException
 * because other requests of the session may share the stack.
 */
package com.ralnoro.solutions.casemgmt.web.util;

import com.ralnoro.fsd.shared.util.QueryString;
import com.ralnoro.fsd.shared.web.util.HTMLUtil;
import com.ralnoro.solutions.casemgmt.cpb.runtime.AppCPBRuntimeService;
import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.EntityHandle;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.i18n.AppProperties;
import com.ralnoro.solutions.casemgmt.service.LockService;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.util.AppSessionContextHolder;
import com.ralnoro.solutions.casemgmt.util.SecurityUtil;
import com.ralnoro.solutions.casemgmt.web.menu.MenuAction;
import com.ralnoro.solutions.cpb.messages.Messages;
import com.ralnoro.solutions.cpb.services.CPBServiceLocator;
import com.ralnoro.solutions.cpb.web.runtime.WebUIContext;

import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class BreadcrumbUtil {
	private BreadcrumbUtil() {
	}

	private static final Logger logger = Logger.getLogger(BreadcrumbUtil.class);

	/**
	 * This is used to prevent having a view as the last breadcrumb if we are
	 * trying to render the view all over again. For example changing the menu
	 * from view to edit. This is important to check against the entity as it
	 * can keep track of eventual breadcrumbs that are shared.
	 */
	public static Breadcrumb getLastBreadCrumbForMenu(EntityHandle currentEntity, HttpServletRequest request) {
		Breadcrumb lastCrumb = getCurrentBreadcrumb(request);
		if (lastCrumb != null && lastCrumb.getEntityHandle() != null && currentEntity != null
				&& currentEntity.equals(lastCrumb.getEntityHandle())) {
			// The top crumb belongs to the entity being shown. It is popped, the crumb beneath is
			// peeked, and the popped one is pushed back, so the stack is unchanged and the caller
			// gets the previous step.
			Breadcrumb current = retrieveCurrentBreadcrumb(request);
			// If the popped crumb was the only one, this peek returns null, and the fallback below
			// is then pushed above the restored crumb.
			lastCrumb = getCurrentBreadcrumb(request);
			BreadcrumbUtil.getBreadcrumbs().add(current);
		}

		if (lastCrumb == null) {
			String url = request.getContextPath();
			MenuAction menuAction = null;
			QueryString qs = new QueryString();

			QueryString currentQueryString = new QueryString(request.getQueryString());
			// isNewEntity=true, in any case, sends a new entity to the same Welcome.do fallback as
			// a missing entity.
			boolean isNewEntity = Boolean.TRUE.toString()
					.equalsIgnoreCase(currentQueryString.getParameter("isNewEntity"));

			if (currentEntity != null && !isNewEntity) {
				// turn the action into a viewer URL
				url += "/" + WebUtil.getActionForEntityType(currentEntity.getEntityType());
				menuAction = MenuAction.RETURN_TO_LIST;
				// Example: entity key 42 gives the parameters command=unlock and key=42 on the
				// entity type's action URL.
				qs.addParameter("command", "unlock");
				qs.addParameter("key", Long.toString(currentEntity.getKey()));
			} else {
				url += "/Welcome.do";
				menuAction = MenuAction.WELCOME;
			}

			lastCrumb = new Breadcrumb(url, qs, menuAction);

			// Pushed so later calls see it as the current crumb; addBreadcrumb skips it if it
			// equals the top.
			addBreadcrumb(lastCrumb, request);
		}

		return lastCrumb;
	}

	/**
	 * This is used to prevent having a view as the last breadcrumb if we are
	 * trying to render the view all over again. For example changing the menu
	 * from view to edit
	 */
	public static Breadcrumb getLastBreadCrumbForMenu(String url, QueryString qs, HttpServletRequest request) {
		Breadcrumb lastCrumb = getCurrentBreadcrumb(request);
		// Matches when the top's base URL contains url as a substring, the top has a query string,
		// and that query string equals qs under Breadcrumb.queryStringsEqual.
		if (lastCrumb != null && lastCrumb.getBaseURL() != null && url != null && lastCrumb.getBaseURL().contains(url)
				&& lastCrumb.getQueryString() != null
				&& Breadcrumb.queryStringsEqual(lastCrumb.getQueryString(), qs)) {
			Breadcrumb current = retrieveCurrentBreadcrumb(request);
			lastCrumb = getCurrentBreadcrumb(request);
			BreadcrumbUtil.getBreadcrumbs().add(current);
		}

		if (lastCrumb == null) {
			// No entity is known here, so the only fallback is Welcome.do.
			url = request.getContextPath() + "/Welcome.do";
			lastCrumb = new Breadcrumb(url, new QueryString(), MenuAction.WELCOME);

			addBreadcrumb(lastCrumb, request);
		}

		return lastCrumb;
	}

	/**
	 * Returns false and pushes nothing when an entity referrer lacks a UI context ID or a
	 * non-blank key. Otherwise it pushes the crumb unless it equals the top, and returns true in
	 * both cases.
	 */
	public static boolean addBreadcrumb(String url, QueryString qs, String pageTitle, HttpServletRequest request) {

		// Both values are read before cleanQueryString, which strips the bc_ parameters,
		// bc_uiContextID among them.
		String refString = qs.getParameter("referrer");
		String uiContextID = getUIContextID(qs);

		// qs is changed in place, so the caller's QueryString loses these parameters too.
		qs = cleanQueryString(qs);

		Breadcrumb crumb = null;
		Referrer referrer = Referrer.getReferrer(refString);
		switch (referrer) {
		case CASE:
		case EFILE:
		case INCIDENT:
		case PARTY:
		case RR:
			if (uiContextID != null && StringUtils.isNotBlank(qs.getParameter("key"))) {
				LockService ls = ServiceLocator.getLockService();

				// The entity type is looked up by the referrer's name. A non-numeric key makes new
				// Long throw NumberFormatException.
				EntityHandle handle = new EntityHandle(EntityType.find(referrer.name()),
						new Long(qs.getParameter("key")));

				AppCPBRuntimeService uiContextService = (AppCPBRuntimeService) CPBServiceLocator
						.getCPBRuntimeService();

				WebUIContext uiContext = uiContextService.getUIContext(uiContextID, request);

				// The entity is read from the UI context under its type's pointer tag plus
				// ".ENTITY". Its id becomes the label shown when the entity is unlocked.
				BaseEntity entity = (BaseEntity) uiContext
						.getValue(handle.getEntityType().getPointerTag() + ".ENTITY");
				String unlockLabel = entity.getId();

				// The current lock holder is recorded on the crumb.
				String lockedByUserID = ls.getCurrentLock(handle).getLockedByUserID();

				crumb = new Breadcrumb(url, qs, pageTitle, referrer, handle, lockedByUserID, unlockLabel);
			}

			break;
		default:
			// Other referrers always get a crumb carrying the default return action.
			crumb = new Breadcrumb(url, qs, pageTitle, referrer);
			break;
		}

		if (crumb == null)
			return false;

		addBreadcrumb(crumb, request);

		return true;
	}

	/**
	 * Only the top is compared, so a crumb equal to an older entry deeper in the stack is still
	 * pushed.
	 */
	private static void addBreadcrumb(Breadcrumb crumb, HttpServletRequest request) {
		Stack<Breadcrumb> crumbs = BreadcrumbUtil.getBreadcrumbs();
		Breadcrumb current = getCurrentBreadcrumb(request, crumbs);
		if (current == null || !current.equals(crumb)) //Revalidating to avoid duplicates
			crumbs.add(crumb);
	}

	/**
	 * Prefers bc_uiContextID and falls back to uiContextID. A blank value, or the text null in any
	 * case, counts as absent and yields null.
	 */
	private static String getUIContextID(QueryString qs) {
		String uiContextID = qs.getParameter("bc_uiContextID");
		if (StringUtils.isBlank(uiContextID) || "null".equalsIgnoreCase(uiContextID)) {
			uiContextID = qs.getParameter("uiContextID");
		}

		if (StringUtils.isBlank(uiContextID) || "null".equalsIgnoreCase(uiContextID)) {
			uiContextID = null;
		}

		return uiContextID;
	}

	/**
	 * Pops the top crumb. If it carries an entity, unlocks it for the current user and, on
	 * success, adds the entity.unlocked.fmt message with the type title and unlock label and keeps
	 * messages for a redirect. Returns the popped crumb, or null on an empty stack.
	 */
	public static Breadcrumb retrieveCurrentBreadcrumbAndUnlock(HttpServletRequest request) {
		Breadcrumb crumb = BreadcrumbUtil.retrieveCurrentBreadcrumb(request);

		if (crumb != null && crumb.getEntityHandle() != null) {
			EntityHandle handle = crumb.getEntityHandle();

			boolean unlocked = ServiceLocator.getLockService().unlockEntity(handle,
					SecurityUtil.getCurrentUserId());
			if (unlocked) {
				WebUtil.addStatusMessage(request, "entity.unlocked.fmt",
						 getEntityTypeTitle(handle.getEntityType()),
						 HTMLUtil.wrapInLTRForcingMarkup(crumb.getUnlockLabel()));
				Messages.setMessagesForRedirect(request);
			}
		}

		return crumb;
	}

	/**
	 * Empties the whole trail and unlocks each entity crumb for the current user. A null request
	 * skips the status messages but still unlocks.
	 */
	public static void retrieveAllBreadcrumbsAndUnlock_ShowPopUpMessage(HttpServletRequest request) {
		Stack<Breadcrumb> crumbs = BreadcrumbUtil.getBreadcrumbs();

		String currentUserId = SecurityUtil.getCurrentUserId();

		while (!crumbs.empty()) {
			Breadcrumb crumb = null;

			try {
				// empty() and pop() are separate calls, so another request of the session can
				// empty the stack between them; the loop then stops.
				crumb = crumbs.pop();
			} catch (EmptyStackException ese) {
				logger.info(
						"Exception while going through the Breadcrumb stack. Probably the item was popped of the stack and unlocked in another thread.",
						ese);
				break;
			}

			EntityHandle handle = crumb.getEntityHandle();
			if (handle != null) {
				boolean unlocked = ServiceLocator.getLockService().unlockEntity(handle, currentUserId);
				if (unlocked) {
					if (request != null) {
						WebUtil.addStatusMessage(request, "entity.unlocked.fmt",
								getEntityTypeTitle(handle.getEntityType()),
								HTMLUtil.wrapInLTRForcingMarkup(crumb.getUnlockLabel()));
						Messages.setMessagesForRedirect(request);
					}

					if (logger.isDebugEnabled()) {
						logger.debug("The entity was locked and now it should be unlocked: " + handle
								+ "; entity was locked by: " + currentUserId);
					}					
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("The entity was locked, but we were unable to unlock it: " + handle
								+ "; entity was locked by: " + currentUserId);
					}										
				}
			}
		}
	}

	/**
	 * Works like the method above, but unlocks for the given user id, needs no request and adds no
	 * messages.
	 */
	public static void retrieveAllBreadcrumbsAndUnlock_NoPopUpMessage(String userId) {
		Logger logger = Logger.getLogger(BreadcrumbUtil.class.getName());

		Stack<Breadcrumb> crumbs = BreadcrumbUtil.getBreadcrumbs();
		while (!crumbs.empty()) {
			// As in the method above, another request of the session may have emptied the stack.
			Breadcrumb crumb;
			try {
				crumb = crumbs.pop();
			} catch (EmptyStackException ese) {
				break;
			}
			EntityHandle handle = crumb.getEntityHandle();
			if (crumb != null && handle != null) {
				boolean unlocked = ServiceLocator.getLockService().unlockEntity(handle, userId);
				if (unlocked) {
					// we have unlocked the object, so no message is sent back
					if (logger.isDebugEnabled()) {
						logger.debug("The Value was locked and now it should be unlocked "
								+ "Object Type: " + handle.getEntityType() + " Object Was Locked By: " + userId);
					}
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("The Value was locked, but we were unable to unlock it. "
								+ "Object Type: " + handle.getEntityType() + " Object Was Locked By: " + userId);
					}
				}
			}
		}
	}

	/**
	 * Returns the localized type name used in the unlock message; other types give an empty
	 * string.
	 */
	private static String getEntityTypeTitle(EntityType type) {

		switch (type) {
		case CASE:
			return AppProperties.getProperty("case.title.txt");
		case INCIDENT:
			return AppProperties.getProperty("incident.title.txt");
		case PARTY:
			return AppProperties.getProperty("party.title.txt");
		case RR:
			return AppProperties.getProperty("report.title.txt");
		case EFILE:
			return AppProperties.getProperty("efile.title.txt");
		default:
			return "";
		}
	}

	/**
	 * Removes and returns the top crumb, or null when the stack is empty or was emptied by a
	 * concurrent pop.
	 */
	public static Breadcrumb retrieveCurrentBreadcrumb(HttpServletRequest request) {
		Stack<Breadcrumb> crumbs = BreadcrumbUtil.getBreadcrumbs();
		if (CollectionUtils.isEmpty(crumbs))
			return null;

		Breadcrumb crumb = null;
		try {
			crumb = crumbs.pop();
		} catch (EmptyStackException ese) {
			logger.info(
					"Exception while going through the Breadcrumb stack. Probably the item was popped of the stack in another thread.",
					ese);
		}

		return crumb;
	}

	/**
	 * Peeks at the top without removing it.
	 */
	public static Breadcrumb getCurrentBreadcrumb(HttpServletRequest request) {
		return getCurrentBreadcrumb(request, getBreadcrumbs());
	}

	/**
	 * Together with unmarkCurrentBreadcrumbForRemoval and removeLastBreadcrumbIfNeeded, lets a
	 * crumb be flagged now and removed later only if it is still flagged. Does nothing on an empty
	 * trail.
	 */
	public static void markCurrentBreadcrumbForRemoval(HttpServletRequest request) {
		Breadcrumb crumb = getCurrentBreadcrumb(request);
		if (crumb != null) {
			crumb.flagForRemoval();
		}
	}

	public static void unmarkCurrentBreadcrumbForRemoval(HttpServletRequest request) {
		Breadcrumb crumb = getCurrentBreadcrumb(request);
		if (crumb != null) {
			crumb.unflagForRemoval();
		}
	}

	public static void removeLastBreadcrumbIfNeeded(HttpServletRequest request) {
		Breadcrumb crumb = getCurrentBreadcrumb(request);
		// Pops and unlocks the top only if it is flagged; an unflagged top stays in place.
		if (crumb != null && crumb.isMarkedForRemoval()) {
			BreadcrumbUtil.retrieveCurrentBreadcrumbAndUnlock(request);
		}
	}

	/**
	 * Removes onload, redirectURL and every bc_ parameter from qs itself and returns the same
	 * instance. The loop runs over a copy of the parameter map, so removals cannot disturb it.
	 */
	public static QueryString cleanQueryString(QueryString qs) {
		qs.removeParameter("onload");
		qs.removeParameter("redirectURL");

		Map<String, Object> params = new HashMap<String, Object>(qs.getParamMap());
		for (String key : params.keySet()) {
			if (key.startsWith("bc_")) {
				qs.removeParameter(key);
			}
		}

		return qs;
	}

	/**
	 * Appends "&fromReturnButton=true" unless that text already appears, escapes single quotes for
	 * the JavaScript string, and wraps the URL in a call to the client-side Breadcrumb module's
	 * remove. Example: /app/X.do?a=1 becomes
	 * Breadcrumb.remove('/app/X.do?a=1&fromReturnButton=true').
	 */
	public static String getReturnActionJavaScript(String url) {
		StringBuilder redirectURL = new StringBuilder(url);
		if (!url.contains("fromReturnButton")) {
			redirectURL.append("&fromReturnButton=true");
		}

		StringBuilder js = new StringBuilder("require(['sas-ecm/shared/Breadcrumb'], function(Breadcrumb) {");
		js.append("Breadcrumb.remove('").append(redirectURL.toString().replace("'", "\\'")).append("');");
		js.append(" });");

		return js.toString();
	}

	/**
	 * Returns the top without popping it, or null when the stack is null or empty.
	 */
	private static Breadcrumb getCurrentBreadcrumb(HttpServletRequest request, Stack<Breadcrumb> crumbs) {
		if (CollectionUtils.isEmpty(crumbs))
			return null;

		return crumbs.peek();
	}

	/**
	 * The stack lives in the context returned by AppSessionContextHolder, so every method here
	 * works on that one shared trail.
	 */
	public static Stack<Breadcrumb> getBreadcrumbs() {
		return AppSessionContextHolder.getAppSessionContext().getBreadcrumbs();
	}

	/**
	 * Clears through the request's session. Entities on the cleared crumbs are not unlocked here.
	 */
	public static void clearBreadcrumbTrail(HttpServletRequest request) {
		AppSessionContextHolder.getAppSessionContext(request.getSession()).clearBreadcrumbs();
	}
}
