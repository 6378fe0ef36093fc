/*
 * Keeps the per-user state for one web session: the user's groups, roles, privileges and
 * capabilities, a cached navigation menu, build information, a breadcrumb stack, page-addition
 * generators, free-form attributes, and the names of action providers stored on the HttpSession.
 * The object is built with the HttpSession, then initialize() must run before the authorization
 * getters are used, because those fields stay null until then. initialize reads the current
 * security context, fills the sets, splits groups into sublists of at most 1000, and locks a
 * remote session context under the application name. processUserLogoff later unlocks it and
 * destroys both the session context and the user context. Action providers are stored as
 * HttpSession attributes, and their names are tracked here so clearCaches can remove them
 * together.
 */
package com.ralnoro.solutions.casemgmt.util;

import com.ralnoro.actionprovider.HttpActionProvider;
import com.ralnoro.fsd.shared.util.StringUtil;
import com.ralnoro.fsd.shared.web.WebSessionContext;
import com.ralnoro.fsd.shared.xml.XmlParserException;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.session.LockingException;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.servlet.tbeans.TransformationInterface;
import com.ralnoro.solutions.casemgmt.cpb.runtime.AppCPBRuntimeService;
import com.ralnoro.solutions.casemgmt.i18n.AppProperties;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.web.util.Breadcrumb;
import com.ralnoro.solutions.casemgmt.web.util.BreadcrumbUtil;
import com.ralnoro.solutions.casemgmt.web.util.WebUtil;
import com.ralnoro.solutions.cpb.menu.Menu;
import com.ralnoro.solutions.cpb.menu.MenuItem;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.services.CPBServiceLocator;
import com.ralnoro.solutions.cpb.util.AppBuildInfo;
import com.ralnoro.solutions.cpb.util.DateUtil;
import com.ralnoro.solutions.cpb.web.runtime.WebCPBRuntimeService;
import com.ralnoro.svcs.authorization.client.AuthorizationHelper;
import com.ralnoro.svcs.identity.client.IdentityInformationService;
import com.ralnoro.svcs.identity.client.User;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Holds per-session state for the logged-in user.
 * 
 * <ul>
 * <li>tracks user capabilities for the current session</li>
 * </ul>
 * 
 */
public class AppSessionContext implements Serializable, WebSessionContext {

    private static final long serialVersionUID = 1L;
    private static Logger logger = Logger.getLogger(AppSessionContext.class.getName());

    /**
     * Canonical name to look for instance of this class in HttpSession.
     **/
    public final static String NAME = "ecmAppSessionContext";

    /**
     * Obtained in initialize; processUserLogoff destroys it and sets it back to null, so later
     * logoff calls skip the remote cleanup.
     */
    private UserContextInterface userCtx;
    /**
     * Only returned by getSession; the action-provider methods use the session of the request they
     * are given instead.
     */
    private HttpSession session;
    /**
     * This set and the three below are null until initialize runs, and stay empty when no
     * authentication is present.
     */
    private Set<String> groups;
    private Set<String> roles;
    private Set<String> privileges;
    private Set<String> capabilities;
    /**
     * Per-application capability cache filled lazily by getCapabilitiesInApplication, which
     * synchronizes on this map; its values are unmodifiable sets.
     */
    private Map<String, Set<String>> applicationToCapabilities;
    /**
     * Generator lists keyed by caller-chosen strings; getPageAdditionGenerators can remove a key
     * when it reads it.
     */
    private Map<String, List<PageAdditionGenerator>> pageAdditionGenerators;

    /**
     * Built on the first getMainNavigationMenu call and reused afterwards, since no method here
     * sets it back to null.
     */
    private Menu mainNavigationMenu; // cached menu
    private Date buildDate;
    private String buildVersion;
    private boolean initialized;
    /**
     * Token returned when the remote session context is locked; it is null when there is no
     * application name, the lock failed, or after processUserLogoff unlocks.
     */
    private Object sessionContextLock;
    /**
     * Null when initialize found no authentication.
     */
    private String userDisplayName;

    /**
     * Plain HashMap with no synchronization; setAttribute and getAttribute read and write it
     * directly.
     */
    private Map<String, Object> attributes = new HashMap<String, Object>();

    /**
     * Names passed to putCachedActionProvider, each kept once; clearCacheMaps empties this list
     * and removeCachedActionProvider drops single names.
     */
    private LinkedList<String> actionProviderNames = new LinkedList<String>();
    /**
     * Created lazily by getBreadcrumbs.
     */
    private Stack<Breadcrumb> crumbs;
    /**
     * Unmodifiable view over the sublists built in initialize; null before initialize.
     */
    private List<List<String>> groupLists;

    public AppSessionContext(HttpSession session) {
        super();
        this.session = session;
    }


    /**
     * Only called by initialize after it has checked that an authentication exists. It returns an
     * empty string for a null principal, otherwise the identity service's display name, falling
     * back to the login name when no user is found.
     */
    private String findUserDisplayName() {
        UserDetails details =
                (UserDetails) SecurityUtil.getCurrentSecurityContext().getAuthentication()
                    .getPrincipal();

        if (details == null) {
            return "";
        }

        IdentityInformationService iis = ServiceLocator.getWIPIdentityInformationService();
        User user = iis.getUser(details.getUsername());
        return user == null ? details.getUsername() : user.getDisplayName();
    }

    /**
     * True only once initialize has finished all its steps, because the flag is set last.
     */
    public boolean isInitialized() {
        return initialized;
    }

    /*
     * Collects the current user's groups, roles, privileges and capabilities, locks the session
     * context and reads the build information.
     */
    public void initialize() {
        // Each call starts from new, empty collections, so running initialize again discards
        // earlier state; capabilities is replaced again below when authenticated.
        capabilities = new HashSet<String>();
        groups = new HashSet<String>();
        roles = new HashSet<String>();
        privileges = new HashSet<String>();
        applicationToCapabilities = new HashMap<String, Set<String>>();
        userCtx = SecurityUtil.getCurrentUserContext();
        pageAdditionGenerators = new HashMap<String, List<PageAdditionGenerator>>();
        List<List<String>> tempGroupLists = new ArrayList<List<String>>();
        // groupLists wraps tempGroupLists, so sublists added to tempGroupLists below still show
        // through this read-only view.
        groupLists = Collections.unmodifiableList(tempGroupLists);


        SecurityContext securityCtx = SecurityUtil.getCurrentSecurityContext();
        if (logger.isDebugEnabled()) {
            logger.debug(
                "Security Context:: " + (securityCtx == null ? null : securityCtx.getAuthentication()));
        }

        // Without an authentication the sets stay empty, groupLists stays empty and the display
        // name is null, but the lock and build-info steps below still run.
        if (securityCtx != null && securityCtx.getAuthentication() != null) {
            userDisplayName = findUserDisplayName();

            if (logger.isInfoEnabled()) {
                logger.info("Creating session context for user, " + userDisplayName);
            }

            // Replaces the empty set created above with the set built by SecurityUtil.
            capabilities = SecurityUtil.buildCurrentUserCapabilities();

            AuthorizationHelper helper = new AuthorizationHelper(null);
            for (GrantedAuthority role : helper.getRolesForContext(securityCtx)) {
                roles.add(role.getAuthority());
            }

            // Break up group lists into sublists of 1000 elements or less.
            List<String> groupList = null;
            String groupName;
            for (GrantedAuthority group : helper.getGroupsForContext(securityCtx)) {
                // The "GROUP_" text is removed wherever it occurs, not only at the start; for
                // example "GROUP_ADMIN" is stored as "ADMIN".
                if (group.getAuthority().startsWith("GROUP_")) {
                    groupName = group.getAuthority().replace("GROUP_", "");
                } else {
                    groupName = group.getAuthority();
                }
                groups.add(groupName);
                // A new sublist is started for the first group and whenever the current one holds
                // 1000 names. It is wrapped and stored at once, while names are still added
                // through groupList. With 2500 groups this yields sublists of 1000, 1000 and 500.
                // The sublists are not deduplicated, unlike the groups set.
                if (groupList == null || groupList.size() >= 1000) {
                    groupList = new ArrayList<String>();
                    tempGroupLists.add(Collections.unmodifiableList(groupList));
                }
                groupList.add(groupName);
            }

            for (GrantedAuthority privilege : helper.getPrivilegesForContext(securityCtx)) {
                // Unlike groups, there is no prefix check; "PRIV_" is removed wherever it occurs,
                // so "PRIV_EDIT" becomes "EDIT".
                privileges.add(privilege.getAuthority().replace("PRIV_", ""));
            }

            if (logger.isDebugEnabled()) {
                logger.debug(userDisplayName + " is in these roles: " + roles);
                logger.debug(userDisplayName + " is a member of the groups: " + groups);
            }

        } else {
            userDisplayName = null;
        }

        String applicationName = ServiceLocator.getMetadataRepositoryService().getApplicationName();

        // With no application name nothing is locked, and processUserLogoff then only logs that
        // the context was already unlocked.
        if (StringUtils.isBlank(applicationName)) {
            sessionContextLock = null;
            logger.warn("SessionContext could not be locked. No application-name is defined yet.");
        } else {
            try {
                if (userCtx != null) {
                    // The token is kept so that processUserLogoff can unlock with the same value.
                    sessionContextLock = userCtx.getSessionContext().lock(applicationName);
                    if (logger.isInfoEnabled()) {
                        logger.info(
                            "SessionContext has been locked. Lock object:: " + sessionContextLock);
                    }
                } else {
                    // Without a user context a stack trace is logged and sessionContextLock is
                    // left as it was.
                    LogUtil.logStackAsError(logger,
                        "Trying to lock the session without a user context");
                }
            } catch (RemoteException e) {
                // A remote failure is only logged; initialization goes on without a lock and still
                // sets the initialized flag.
                logger.error("SessionContext could not be locked because of:", e);
            }
        }
        getBuildInfo();

        /*
         * The last step in initialization
         */
        initialized = true;
    }

    private void getBuildInfo() {
        // Either value may be null; getBuildDate and getAppDisplayVersion show the
        // "unknown.label.txt" property in that case.
        AppBuildInfo buildInfo = new AppBuildInfo(AppSessionContext.class);
        buildDate = buildInfo.getBuildDate();
        buildVersion = buildInfo.getBuildInfoVersion();
    }

    /**
     * Refreshes the auth server's data and unlocks the session context, then, in finally blocks,
     * tries to destroy the session context and then the user context. The user context is
     * destroyed even if an earlier step throws. Groups, menus, attributes and breadcrumbs are not
     * cleared here.
     */
    public void processUserLogoff() {
        try {
            if (logger.isInfoEnabled()) {
                logger.info("Clearing session context for user, " + userDisplayName);
            }

            if (userCtx != null) {
                if (userCtx.getAuthServer() != null) {
                    // Done before unlocking; a ServiceException or RemoteException from this step
                    // skips the unlock, though the destroy steps below still run.
                    userCtx.getAuthServer().refreshAllData();
                }
                if (sessionContextLock == null) {
                    if (logger.isInfoEnabled()) {
                        logger.info("SessionContext was already unlocked.");
                    }
                } else {
                    // The token is cleared only after a successful unlock, so a failed unlock
                    // leaves it set.
                    userCtx.getSessionContext().unlock(sessionContextLock);
                    if (logger.isInfoEnabled()) {
                        logger.info(
                            "SessionContext has been unlocked. Lock object:: " + sessionContextLock);
                    }
                    sessionContextLock = null;
                }

            }
        } catch (RemoteException e) {
            // The error is only logged; the finally block below still runs the destroy steps.
            logger.error(e);
        } catch (ServiceException e) {
            logger.error(e);
        } finally {
            if (userCtx != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug(
                        String.format("Destroying session context for user %s", userDisplayName));
                }
                try {
                    // A LockingException (locked elsewhere) and an IllegalStateException (already
                    // destroyed) are logged at info level rather than as errors.
                    userCtx.getSessionContext().destroy();
                } catch (RemoteException e) {
                    logger.error(String.format("Failed to destroy session context for user %s",
                        userDisplayName), e);
                } catch (LockingException e) {
                    if (logger.isInfoEnabled()) {
                        logger.info(String.format(
                            "Could not destroy session context for user %s, session context is locked elsewhere",
                            userDisplayName), e);
                    }
                } catch (IllegalStateException e) {
                    if (logger.isInfoEnabled()) {
                        logger.info(String.format(
                            "Could not destroy session context for user %s, session context already destroyed",
                            userDisplayName), e);
                    }
                } finally {
                    if (logger.isDebugEnabled()) {
                        logger.debug(
                            String.format("Destroying user context for user %s", userDisplayName));
                    }
                    try {
                        // Placed in the inner finally so the user context is destroyed even when
                        // destroying the session context fails.
                        userCtx.destroy();
                    } catch (RemoteException e) {
                        logger.error(String.format("Failed to destroy user context for user %s",
                            userDisplayName), e);
                    } finally {
                        // Cleared whatever the outcome, so a second logoff call skips all remote
                        // cleanup.
                        userCtx = null;
                    }
                }
            }
        }

    }

    public HttpSession getSession() {
        return session;
    }

    public UserContextInterface getUserContext() {
        return userCtx;
    }

    public Set<String> getGroups() {
        return groups;
    }

    /**
     * Returns a list of 'sublists' of a user's groups. Each sublist will have 1000 or less elements.
     * 
     * @return a List of 'sublists' of a user's groups, each one has no more than 1000 elements
     */
    public List<List<String>> getGroupLists() {
        // Each inner list is read-only; the outer list is empty when initialize found no
        // authentication.
        return groupLists;
    }

    public Set<String> getRoles() {
        return roles;
    }

    public Set<String> getCapabilities() {
        return capabilities;
    }

    /**
     * Requires initialize first, because the map is null before that. Holding the map's lock makes
     * concurrent callers compute each application's set once; the first result is cached and
     * returned read-only for the rest of the session.
     */
    public Set<String> getCapabilitiesInApplication(String appName) {
        Set<String> capabilities = null;
        synchronized (applicationToCapabilities) {
            capabilities = applicationToCapabilities.get(appName);
            if (capabilities == null) {
                capabilities = SecurityUtil.getCurrentUserCapabilitiesInApplication(appName);
                capabilities = Collections.unmodifiableSet(capabilities);
                applicationToCapabilities.put(appName, capabilities);
            }
        }
        return capabilities;
    }

    public Menu getNavigationMenu(String menuID, HttpServletRequest request) {
        // "mainNavigationMenu" is matched case-insensitively and served from the cache; any other
        // ID is built anew on each call.
        if ("mainNavigationMenu".equalsIgnoreCase(menuID)) {
            return getMainNavigationMenu(request);
        }
        return createNavigationMenu(menuID, request);
    }

    public Menu getMainNavigationMenu(HttpServletRequest request) {
        // On the first build, the development menu's items are appended after the main items;
        // later calls return the same Menu object.
        if (mainNavigationMenu == null) {
            Menu developmentMenu;
            try {
                mainNavigationMenu = createMainNavigationMenu(request);

                developmentMenu = createDevelopmentMenu(request);
                if (developmentMenu != null && developmentMenu.hasMenuItems()) {
                    // add dev menu items to end of main nav menu
                    for (MenuItem menuItem : developmentMenu.getMenuItemList()) {
                        mainNavigationMenu.addMenuItem(menuItem);
                    }
                }
            } catch (Exception e) {
                // Any failure, such as the emergency menu failing, is logged and rethrown
                // unchecked; mainNavigationMenu may already be assigned when appending dev items
                // fails.
                logger.error("", e);
                throw new RuntimeException(e);
            }
        }
        return mainNavigationMenu;
    }

    /**
     * Returns null when the runtime service throws, after adding the
     * "loadingNavigationMenu.error.txt" message key to the request.
     */
    private Menu createNavigationMenu(String menuID, HttpServletRequest request) {
        Menu menu = null;
        WebCPBRuntimeService webCpbRuntimeService =
                (WebCPBRuntimeService) CPBServiceLocator.getCPBRuntimeService();
        try {
            menu = webCpbRuntimeService.createNavigationMenu(menuID, request);
        } catch (Exception e) {
            logger.error("", e);
            WebUtil.addErrorMessage(request, "loadingNavigationMenu.error.txt");
        }
        return menu;
    }

    private Menu createMainNavigationMenu(HttpServletRequest request)
            throws XmlParserException, EvaluationException {
        Menu menu = null;
        WebCPBRuntimeService webCpbRuntimeService =
                (WebCPBRuntimeService) CPBServiceLocator.getCPBRuntimeService();
        try {
            menu = webCpbRuntimeService.createMainNavigationMenu(request);
        } catch (Exception e) {// If we have trouble in the CPB Runtime
                               // Service we'll give them the Emergency menu
            logger.error("", e);
            WebUtil.addErrorMessage(request, "loadingNavigationMenu.error.txt");
        }
        // Reached when the runtime service throws or returns null; the cast requires the runtime
        // service to be an AppCPBRuntimeService.
        if (menu == null) {
            AppCPBRuntimeService appCpbRuntimeService = (AppCPBRuntimeService) webCpbRuntimeService;

            menu = appCpbRuntimeService.createEmergencyNavigationMenu(request);
        }
        return menu;
    }

    /**
     * Returns null on any exception; the caller treats null or an empty menu as having no
     * development items.
     */
    private Menu createDevelopmentMenu(HttpServletRequest request) {
        Menu developmentMenu = null;
        try {
            developmentMenu = ((WebCPBRuntimeService) CPBServiceLocator.getCPBRuntimeService())
                .createDevelopmentMenu(request);
        } catch (Exception e) {
            // development menu is optional
        }
        return developmentMenu;
    }

    @Override
    public String toString() {
        // Sets are copied into TreeSets so they print in sorted order; any exception is swallowed
        // and whatever text was built so far is returned.
        StringBuilder sb = new StringBuilder(getClass().getName());
        sb.append("\n");
        try {
            SecurityContext securityCtx = SecurityUtil.getCurrentSecurityContext();
            if (securityCtx != null) {
                sb.append("Authentication= " + securityCtx.getAuthentication());
                sb.append("\n");
            }

            if (groups != null) {
                sb.append("Groups = " + new TreeSet(groups));
                sb.append("\n");
            }
            if (roles != null) {
                sb.append("Roles = " + new TreeSet(roles));
                sb.append("\n");
            }
            if (capabilities != null) {
                sb.append("Capabilities = " + new TreeSet(capabilities));
                sb.append("\n");
            }
        } catch (Exception ignore) {
        }
        return sb.toString();
    }

    public String getUserDisplayName() {
        return userDisplayName;
    }

    public Object setAttribute(String name, Object value) {
        // Returns the previous value stored under the name, or null if there was none.
        return attributes.put(name, value);
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }


    /**
     * Clears the appropriate caches held on the HttpSession
     * 
     * @param request
     *            http request
     */
    public void clearCaches(HttpServletRequest request) {
        clearCacheMaps(request);
    }

    /**
     * Iterate through the action provider names and clears from the session any that are still
     * there.
     * 
     * @param request
     *            http request
     */
    private void clearCacheMaps(HttpServletRequest request) {
        // Uses the request's session rather than the one passed to the constructor.
        HttpSession session = request.getSession();
        List<String> tempNamesList = new LinkedList<String>();
        // The names are copied and the tracked list is cleared before the loop, so the list ends
        // up empty even for names already gone from the session. For example, with names [a, b]
        // and only a in the session, a is removed, b is logged as disappeared, and both names are
        // forgotten.
        tempNamesList.addAll(actionProviderNames);
        actionProviderNames.clear();
        List<String> removed = new LinkedList<String>();
        List<String> disappeared = new LinkedList<String>();
        for (String apName : tempNamesList) {
            if (session.getAttribute(apName) != null) {
                // Always true, so this block runs every time; the tbean id only appears when debug
                // logging is enabled.
                boolean debugAP = true;
                if (debugAP) {
                    // instrument to debug vaporizing action providers.
                    Object o = session.getAttribute(apName);
                    if (o instanceof TransformationInterface) {
                        TransformationInterface t = (TransformationInterface) o;
                        logger.debug("Releasing tbean with id = " + t.getId());
                    }
                }
                session.removeAttribute(apName);
                removed.add(apName);
            } else {
                disappeared.add(apName);
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Cleared " + removed.size() + " action providers.");
            String names = StringUtil.join(removed, ",");
            logger.debug("Removed action providers: " + names);
            if (!disappeared.isEmpty()) {
                names = StringUtil.join(disappeared, ",");
                logger.debug("Action Providers " + names + " have disappeared");
            }
        }
    }



    public void putCachedActionProvider(String name, HttpActionProvider actionProvider,
            HttpServletRequest request) {
        // Any value already stored under the name is replaced; the name is tracked only once, so
        // clearCaches removes it once.
        request.getSession().setAttribute(name, actionProvider);
        if (!actionProviderNames.contains(name)) {
            actionProviderNames.add(name);
            if (logger.isDebugEnabled()) {
                logger.debug("Adding action provider " + name + " to the session");
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Updating action provider " + name + " in the session");
            }
        }
    }

    public HttpActionProvider getCachedActionProvider(String name, HttpServletRequest request) {
        // Returns null when nothing is stored under the name; a value of another type stored under
        // that name causes a ClassCastException.
        return (HttpActionProvider) request.getSession().getAttribute(name);
    }


    public void removeCachedActionProvider(String name, HttpServletRequest request) {
        // Removes the attribute and stops tracking it, so clearCaches won't report it as
        // disappeared.
        request.getSession().removeAttribute(name);
        actionProviderNames.remove(name);
    }


    /**
     * Return Breadcrumb queue, creating it if necessary.
     * 
     * @return queue of Breadcrumb instances
     */
    public Stack<Breadcrumb> getBreadcrumbs() {
        if (crumbs == null) {
            crumbs = new Stack<Breadcrumb>();
        }
        return crumbs;
    }

    public void clearBreadcrumbs() {
        getBreadcrumbs().clear();
    }

    public void removeAllLocksForUser(String userName) {
        // Releases every entity lock the lock service holds for the named user; this is separate
        // from the session-context lock held in sessionContextLock.
        ServiceLocator.getLockService().unlockUserEntity(userName);
        if (logger.isDebugEnabled()) {
            logger.debug("This method called to unlock everything by this user " + userName);
        }
    }

    public void removeSessionLocksForUser(String userName) {
        // Unlike removeAllLocksForUser, unlocking goes through the breadcrumb helper rather than
        // calling the lock service here.
        BreadcrumbUtil.retrieveAllBreadcrumbsAndUnlock_NoPopUpMessage(userName);
    }

    /**
     * Returns the live list, or null when the key is absent. With remove set, the key is dropped,
     * so a second call returns null; this lets a caller consume the generators once.
     */
    public List<PageAdditionGenerator> getPageAdditionGenerators(String key, boolean remove) {
        List<PageAdditionGenerator> generators = pageAdditionGenerators.get(key);
        if (remove) {
            pageAdditionGenerators.remove(key);
        }

        return generators;
    }

    public void addPageAdditionGenerator(String key, PageAdditionGenerator generator) {
        // The list is created on first use, and generators stay in the order they were added.
        List<PageAdditionGenerator> generators = pageAdditionGenerators.get(key);
        if (generators == null) {
            generators = new ArrayList<PageAdditionGenerator>();
            pageAdditionGenerators.put(key, generators);
        }
        generators.add(generator);
    }

    public String getBuildDate(HttpServletRequest request) {
        // The date is formatted for the request's locale; the "unknown.label.txt" property is used
        // when no build date was found.
        return buildDate == null ? AppProperties.getProperty("unknown.label.txt") : DateUtil
            .formatPreferredDateTime(buildDate, request.getLocale());
    }

    public String getAppDisplayVersion() {
        // The version comes from the build info read during initialize, so it is null until then
        // and the unknown label is shown.
        return buildVersion == null ? AppProperties.getProperty("unknown.label.txt") : buildVersion;
    }
}
