package com.ralnoro.solutions.casemgmt.web.filter;

import com.ralnoro.framework.commons.holders.ClientApplicationNameHolder;
import com.ralnoro.solutions.casemgmt.domain.AppObjectTypes;
import com.ralnoro.solutions.casemgmt.domain.EventAccumulator;
import com.ralnoro.solutions.casemgmt.i18n.AppProperties;
import com.ralnoro.solutions.casemgmt.index.IndexRequestQueue;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.util.AppSessionContext;
import com.ralnoro.solutions.casemgmt.util.AppSessionContextHolder;
import com.ralnoro.solutions.casemgmt.util.CaseManagementRequest;
import com.ralnoro.solutions.casemgmt.util.LogUtil;
import com.ralnoro.solutions.casemgmt.util.SecurityUtil;
import com.ralnoro.solutions.casemgmt.web.AppRequestContext;
import com.ralnoro.solutions.casemgmt.web.AppRequestContextHolder;
import com.ralnoro.solutions.casemgmt.web.util.RequestWrapper;
import com.ralnoro.solutions.casemgmt.web.util.WebConstants;
import com.ralnoro.solutions.casemgmt.web.util.WebUtil;
import com.ralnoro.solutions.cpb.runtime.WebResourceManager;
import com.ralnoro.solutions.cpb.web.util.DateFormatCache;
import com.ralnoro.solutions.cpb.web.util.DateFormatCacheHolder;
import com.ralnoro.svcs.audit.client.Audit;
import com.ralnoro.svcs.audit.client.AuditRecorderInterface;
import com.ralnoro.svcs.audit.client.AuditableAction;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.jstl.core.Config;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;

import org.apache.log4j.Logger;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public class AppFilter implements Filter, WebConstants {
   private static Logger logger = Logger.getLogger(AppFilter.class.getName());

   public AppFilter() {
   }

   @SuppressWarnings({"ResultOfMethodCallIgnored", "ThrowableResultOfMethodCallIgnored"})
   public void doFilter(ServletRequest req, ServletResponse resp,
         FilterChain chain) throws IOException, ServletException {
      HttpServletRequest request = (HttpServletRequest) req;
      SecurityContext ctx = SecurityContextHolder.getContext();
      if (logger.isInfoEnabled()) {
         logger.info("START::  requested path: " + request.getServletPath() + " :: SecurityContext, user: " + SecurityUtil.getUserID(ctx));
      }
      if (RequestWrapper.isEnabled()) {
         request = new RequestWrapper(request);
      }
      HttpServletResponse response = (HttpServletResponse) resp;
      // first set up all thread-local holders
      CaseManagementRequest.init();
      ClientApplicationNameHolder.set(ServiceLocator.getMetadataRepositoryService().getApplicationName());
      DateFormatCacheHolder.set(new DateFormatCache());
      AppRequestContext requestContext = AppRequestContextHolder.getRequestContext();
      requestContext.initialize(request, response);
      try {
         HttpSession httpSession = request.getSession();
         ServletContext servletCtx = httpSession.getServletContext();
         AppSessionContext appSessionCtx = AppSessionContextHolder
               .getAppSessionContext(httpSession);

         if (appSessionCtx == null) {
            appSessionCtx = new AppSessionContext(httpSession);
            AppSessionContextHolder.setAppSessionContext(appSessionCtx, httpSession);
         }
         // First thing we do is verify the user can access the application
         boolean interactiveRequest = isInteractiveRequest(request);
         if (!appSessionCtx.isInitialized() && interactiveRequest) {
            // Initialize the session context for the user
            appSessionCtx.initialize();
            // Now test application membership status and user request path
            if (!(servletCtx.getAttribute("com.ralnoro.solutions.casemgmt.STARTUP_ERROR") == null)) {
               request.getRequestDispatcher("NoAccess.do?command=startupError").forward(request, response);
               return;
            } else {
               if (!canAccessApp(appSessionCtx, request) &&
                     !isRequestingLogoff(request)) {
                  String userid = SecurityUtil.getCurrentUserId();
                  String path = request.getServletPath();
                  StringBuilder msg = new StringBuilder("Denying \"");
                  msg.append(userid).append("\" access to: ").append(path);
                  msg.append(". User is not in application user group or has no capabilities.");
                  logger.warn(msg.toString());
                  request.getRequestDispatcher("NoAccess.do?command=notAuthorized").forward(request, response);
                  httpSession.invalidate();
                  return;
               }
               // The user can access the app, but without any visible menu
               // items they are still kept out.
               else if (!canAccessMenu(appSessionCtx, request) && !isRequestingLogoff(request)) {
                  String userid = SecurityUtil.getCurrentUserId();
                  String path = request.getServletPath();
                  StringBuilder msg = new StringBuilder("Denying \"");
                  msg.append(userid).append("\" access to: ").append(path);
                  msg.append(". User has no visible menu items .");
                  logger.warn(msg.toString());
                  request.getRequestDispatcher("NoAccess.do?command=noVisibleMenu").forward(request, response);
                  return;
               } else {
                  WebResourceManager.getWebResourceManager(httpSession).setAutoExpireUIContexts(false);
               }
            }
         }
         
         auditRequest(request);

         // expose logging
         WebUtil.logRequest(request);
         // set up back to portal attributes
         // first check to see if we are in a portal, or coming from portal
         if (WebUtil.isInPortlet(request) || WebUtil.isFromPortal(request)) {
            httpSession.setAttribute("casemgmt.fromPortal", Boolean.TRUE);
         }
         if (httpSession.getAttribute("casemgmt.fromPortal") != null) {
            WebUtil.setupBackToPortalAttributes(request);
         }
         if (WebUtil.isFromVAHub(request)) {
            httpSession.setAttribute("casemgmt.fromHub", Boolean.TRUE);
         }
         if (httpSession.getAttribute("casemgmt.fromHub") != null) {
            WebUtil.setupBackToVAHubAttributes(request);
         }
         // expose globally used resources
         WebUtil.setupXFrameOptions(response);

         Locale locale = request.getLocale();
         ResourceBundle bundle = AppProperties.getBundle(locale);
         LocalizationContext localizationContext =
               new LocalizationContext(bundle, locale);
         Config.set(request, "javax.servlet.jsp.jstl.fmt.localizationContext", localizationContext);

         // create the set of accumulated events
         EventAccumulator.setAccumulator(new EventAccumulator());
         IndexRequestQueue.set(new IndexRequestQueue());
         chain.doFilter(request, response);
         Long requestStartTime = (Long) request.getAttribute("ecmRequestStartTime");
         if (requestStartTime != null){
             // request timing is logged under a logger named after the request URI
             String loggerName = "com.ralnoro.solutions.casemgmt.request.performance." + request.getRequestURI();
             Logger logger = Logger.getLogger(loggerName);
             if (logger.isDebugEnabled()) {
                  LogUtil.logPerformance(logger, "request", requestStartTime, System.currentTimeMillis());
             }
         }
                 
         if (isRequestingLogoff(request)) {
            if (logger.isDebugEnabled()) {
               logger.debug("Logging off. Clearing user auth server cache.");
            }
            appSessionCtx.processUserLogoff();
         }
      }
      catch (IllegalStateException e) {
         if (request.getRequestedSessionId() != null &&
                  !request.isRequestedSessionIdValid()) {
            logger.info(String.format("Request failed because session has been invalidated. " +
                  "URI: %s, user: %s, session: %s. Message was: \"%s\".",
                  request.getRequestURI(),
                  SecurityUtil.getUserID(ctx),
                  request.getRequestedSessionId(),
                  e.getMessage()));
            // don't propagate the exception to the caller
            return;
         } else {
            logger.error(e);
            throw e;
         }
      }
      finally {
         ctx = SecurityContextHolder.getContext();
         if (logger.isTraceEnabled()) {
            logger.info("END  ::  requested path: " + request.getServletPath() + " :: SecurityContext, user: " + SecurityUtil.getUserID(ctx));
         }
         // clear all thread-local holders
         AppRequestContextHolder.clear();
         AppSessionContextHolder.clear();
         EventAccumulator.setAccumulator(null);
         IndexRequestQueue.clear();
         ClientApplicationNameHolder.clear();
         DateFormatCacheHolder.clear();
      }
   }

   /**
    * Reads request parameters and writes Audit record
    * 
    * @param request
    */
   private void auditRequest(HttpServletRequest request) {
      Audit audit = WebUtil.initAudit();

      audit.setActionType(AuditableAction.EXECUTE.toString());
      audit.setAuditInfo(request.getRequestURL().append(buildRequestParameters(request)).toString().replaceAll("\u0000", "'0x00'"));
      audit.setObjectId(String.valueOf(AppObjectTypes.ECM_REQUEST_OBJECT_TYPE_ID.getObjectTypeID()));
      
      AuditRecorderInterface auditRecorder = (AuditRecorderInterface) ServiceLocator.getService("auditRecorder");
      auditRecorder.log(audit);
   }

   /**
    * Returns a builder that combines all the request name/value parameter pairs
    * 
    * @param request
    * @return the parameters as a query string, empty if there are none
    */
   @SuppressWarnings("unchecked")
   private StringBuilder buildRequestParameters(HttpServletRequest request) {

      StringBuilder sb = new StringBuilder();
      
      if (request.getParameterNames() != null) {
         Enumeration<String> en = request.getParameterNames();
         
         if (en.hasMoreElements()) {
            sb.append("?");
         }
         
         boolean first = true;
         while (en.hasMoreElements()) {
            String name = en.nextElement();
            
            if (first) {
               first = false;
            } else {
               sb.append("&");
            }

            sb.append(name).append("=").append(request.getParameter(name));
         }
      }

      return sb;
   }

   /**
    * Determines if the user can access the Case Management application based on membership in the application user group.
    * @param appSessionContext The session context
    * @param request The HttpServletRequest
    * @return {@code true} if the user is in the application user group; {@code false} otherwise.
    */
   private boolean canAccessApp(AppSessionContext appSessionContext,
         HttpServletRequest request) {
      try {
         return appSessionContext.getGroups().contains("Ent Case Mgmt Users");
      }
      catch (Exception e) {
         return false;
      }
   }

   /**
    * Determines if the user can access any menu items of the Case Management application.
    * 
    * @param appSessionContext The session context
    * @param request The HttpServletRequest
    * @return {@code true} if the user has the capabilities to any menu items; {@code false} otherwise.
    */
   private boolean canAccessMenu(AppSessionContext appSessionContext,
         HttpServletRequest request) {
      try {
         return appSessionContext.getMainNavigationMenu(request).hasMenuItems();
      }
      catch (Exception e) {
         return false;
      }
   }

   /**
    * Determines whether the request represents an interactive request.
    * Requests to the workflow and service paths are not interactive.
    * @param request The request to be checked
    * @return {@code true} if the request is interactive; {@code false} otherwise
    */
   public static boolean isInteractiveRequest(HttpServletRequest request) {
      String path = request.getServletPath();
      return !(path.startsWith("/workflow") || path.startsWith("/service"));
   }

   @SuppressWarnings("unused")
   public void init(FilterConfig filterConfig) throws ServletException {
   }

   private boolean isRequestingLogoff(HttpServletRequest request) {
      String path = request.getServletPath();
      String pathInfo = request.getPathInfo();
      if (pathInfo != null) {
         path = (path == null ? "" : path) + pathInfo;
      }
      return path != null && path.endsWith("Logoff");
   }

   public void destroy() {
   }
}
