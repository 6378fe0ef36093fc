/*
 * Checks a requested URL and shows it inside the application's page layout, or sends the user to
 * an error page when the URL is refused. execute reads the url parameter and may wrap it in a
 * redirect path under the context. It asks WebUtil for an allowed destination. A non-null answer
 * is forwarded to the tiles layout with Embed.jsp as the content file; a null answer is logged,
 * turned into a user message and redirected to the error page.
 */
package com.ralnoro.solutions.casemgmt.web.servlet;

import com.ralnoro.fsd.shared.util.MutableURL;
import com.ralnoro.fsd.shared.util.QueryString;
import com.ralnoro.fsd.shared.web.servlet.AbstractBaseServlet;
import com.ralnoro.fsd.shared.web.servlet.HttpMethod;
import com.ralnoro.solutions.casemgmt.i18n.AppProperties;
import com.ralnoro.solutions.casemgmt.web.util.WebDocDirective;
import com.ralnoro.solutions.casemgmt.web.util.WebDocHelper;
import com.ralnoro.solutions.casemgmt.web.util.WebUtil;
import com.ralnoro.solutions.cpb.messages.Messages;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class EmbedServlet extends AbstractBaseServlet {
   private static final Logger LOGGER = Logger.getLogger(EmbedServlet.class);

   private static final long serialVersionUID = 1L;

   /**
    * The request parameter specifying the URL to embed in the Advantage Solutions UI, CONTENTS frame. This parameter is required.
    */
   public static final String PARAM_URL = "url";

   /**
    * Execute the servlet.
    */
   @Override
   protected void execute(final HttpServletRequest request, final HttpServletResponse response, final HttpMethod requestMethod)
            throws ServletException, IOException {
      // When requested through the SAS servlet path, route the URL through the SAS redirect servlet.
      final String requestedUrl = request.getParameter(PARAM_URL);
      // urlStr starts as the raw parameter and is replaced only on the wrapped path. When the
      // parameter is missing it stays null and is still passed to the destination check below.
      String urlStr = requestedUrl;
      if (requestedUrl != null) {
         final String servletPath = request.getServletPath();
         // The suffix test is a case-sensitive endsWith. For example, a servlet path "/EmbedSAS"
         // is wrapped, while "/Embed" or "/Embedsas" passes the URL through unchanged.
         if (servletPath != null && servletPath.endsWith("SAS")) {
            // redirect from SAS container
            final MutableURL url = new MutableURL();
            url.setPath(request.getContextPath() + "/SASRedirect");

            final QueryString queryString = url.getQueryString();
            queryString.setParameter(PARAM_URL, requestedUrl);

            urlStr = url.toString();
         }
      }

      // The page is set up for the contents area before either branch runs, so it happens for
      // refused URLs too.
      WebDocHelper.setupWebDoc(WebDocDirective.CONTENTS.getWebDocDirective(), request);

      final String redirectUrl = WebUtil.getAllowableRedirectDestination(urlStr, request);
      if (redirectUrl != null) {
         // Display the main menu as the page's side menu.
         WebUtil.showMainMenu(request);

         // The accepted destination is stored under the same name as the request parameter, "url",
         // for the included page to read.
         request.setAttribute(PARAM_URL, redirectUrl);
         request.setAttribute("com.ralnoro.web.content_file", "/Embed.jsp");
         forward("/tiles/layout.jsp", request, response);
      } else {
         LOGGER.error("An attempt was made to embed a URL that is neither in ECM nor in the whitelist: " + urlStr);
         final Messages messages = Messages.get(request);
         messages.addError(AppProperties.getMessage("error.cannotEmbedUrl.fmt.txt", new Object[]{urlStr}));
         // A redirect makes the browser issue a new request, so the messages are handed over for
         // the redirect instead of being left as attributes of this request.
         Messages.setMessagesForRedirect(messages, request);
         final String url = WebUtil.getErrorRedirectUrl(request, "/SASEntCaseManagement/Error.do");
         redirect(url, request, response);
      }
   }
}
