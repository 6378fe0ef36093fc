package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.fsd.shared.util.QueryString;
import com.ralnoro.solutions.casemgmt.web.util.Breadcrumb;
import com.ralnoro.solutions.casemgmt.web.util.BreadcrumbUtil;
import com.ralnoro.solutions.cpb.expr.function.Function;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * An abstract base class which provides utility methods for breadcrumb related function
 * implementations.
 * 
 */
public abstract class AbstractBreadcrumbMapper extends Function {

  protected static final String URL_KEY = "URL";

  protected static final String LABEL_KEY = "LABEL";

  protected static final String LOCKED_BY_USER_ID_KEY = "LOCKED_BY_USER_ID";

  protected static final String QUERY_STRING_KEY = "QUERY_STRING";

  protected static final String UNLOCK_LABEL_KEY = "UNLOCK_LABEL";

  protected static final String CRUMB_KEY = "CRUMB";

  /**
   * Get the breadcrumb information necessary to render breadcrumbs. Note that the result will be
   * cached on the HttpServletRequest object so as to prevent unnecessary retrieval of breadcrumbs.
   * 
   * @return a map of the last breadcrumb's fields, empty if no breadcrumb was found
   */
  @SuppressWarnings("unchecked")
  protected Map<String, Object> getBreadcrumbAsMap() {

    // Expects the servlet request to be stored in the function context under "REQUEST".
    HttpServletRequest request = (HttpServletRequest) getContext().getValue("REQUEST");
    Map<String, Object> crumbFields = (Map<String, Object>) request.getAttribute("crumb_map");

    // If we already have a crumbFields set up for this request, then return it.
    if (crumbFields != null) {

      // The map is cached on the request under "crumb_map", so later calls in the same request
      // return the same instance, even when it is empty.
      return crumbFields;
    }

    // Nope, create a new one so we only have to do this lookup one time per
    // request.
    crumbFields = new HashMap<String, Object>();

    // Now, test for the 'last page' which is found in session or as a
    // request attribute!
    //
    Object uriObj = request.getSession().getAttribute("com.ralnoro.solutions.CurrentURI");
    // The session's current URI wins; the forwarded request URI is only a fallback, and url may
    // stay null.
    if (uriObj == null) {

      uriObj = request.getAttribute("javax.servlet.forward.request_uri");
    }
    String url = uriObj != null ? uriObj.toString() : null;

    Object qsObj = request.getAttribute("javax.servlet.forward.query_string");

    // Without a forwarded query string no lookup is done and the cached map stays empty.
    if (qsObj != null) {

      QueryString qs = new QueryString(qsObj.toString());
      Breadcrumb crumb = BreadcrumbUtil.getLastBreadCrumbForMenu(url, qs, request);

      if (crumb != null) {

        crumbFields.put(URL_KEY, crumb.getFullURL());
        crumbFields.put(LABEL_KEY, crumb.getLabel());
        crumbFields.put(LOCKED_BY_USER_ID_KEY, crumb.getLockedByUserID());
        crumbFields.put(QUERY_STRING_KEY, crumb.getQueryString());
        crumbFields.put(UNLOCK_LABEL_KEY, crumb.getUnlockLabel());
        // The Breadcrumb itself is stored too, for callers that need more than the copied fields.
        crumbFields.put(CRUMB_KEY, crumb);
      }
    }

    // Finally set this as a request attribute so that we don't have to look it
    // up more than once per request.
    request.setAttribute("crumb_map", crumbFields);

    return crumbFields;
  }

  public int getArgumentCount() {
    return 0;
  }
}
