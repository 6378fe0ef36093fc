/*
 * Builds the timed-out URL for the current request from the user's locale, the application-name
 * context parameter and the query-string parameters already on the request. In development mode it
 * also adds the server host and port. getTimeoutUrl assembles the parameter string with
 * getUserLocale, getExistingParameters and encode. It then hands that string, with the
 * "TimedOut.do" path, to the UrlGeneratorInterface bean from the Spring web context.
 */
package com.ralnoro.solutions.casemgmt.web.util;

import com.ralnoro.framework.webapp.helpers.FrameworkHelper;
import com.ralnoro.svcs.config.client.UrlGeneratorInterface;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.util.JavaScriptUtils;

public class ECMServletUtil
{
    private static final Logger logger = Logger.getLogger(ECMServletUtil.class);
    
    private static final String TIMED_OUT = "TimedOut.do";
    private static final String EQUALS = "=";
    private static final String AMPERSAND = "&";
    
    public static String getTimeoutUrl(HttpServletRequest request)
    {
        Locale userLocale = getUserLocale(request);
        HttpSession session = request.getSession();
        String appName = session.getServletContext().getInitParameter("application-name");
        
        StringBuilder params = new StringBuilder();
        // For locale en_US and no other parameters this yields "_locale=en_US&_sasapp=" followed
        // by the encoded application name.
        params.append("_locale").append(EQUALS).append(encode(userLocale.toString()));
        params.append(AMPERSAND).append("_sasapp").append(EQUALS).append(encode(appName));
        params.append(getExistingParameters(request));
        
        // Boolean.getBoolean reads a JVM system property and is true only when it equals "true",
        // ignoring case.
        if (Boolean.getBoolean("sas.development.mode"))
        {
            String host = request.getServerName();
            int port = request.getServerPort();
                        
            if (logger.isDebugEnabled())
            {
                logger.debug("In development mode, adding host and port parameters to request: " + host + ", " + port);
            }

            // For port 8080 on host localhost this adds "&d_host=localhost&d_port=8080".
            params.append(AMPERSAND).append("d_host").append(EQUALS).append(encode(host)).append(AMPERSAND);
            params.append("d_port").append(EQUALS).append(encode(String.valueOf(port)));

        }
        
        ApplicationContext ac = WebApplicationContextUtils.getWebApplicationContext(session.getServletContext());
        
        if (ac == null)
        {
            // Returns null when there is no Spring web context; TimeoutTag then writes nothing.
            return null;
        }

        UrlGeneratorInterface urlGenerator = ac.getBean(UrlGeneratorInterface.class);
        return urlGenerator.generateExternalUrl("Logon Manager 9.4", TIMED_OUT, params.toString());  
    }
    
    private static String getExistingParameters(HttpServletRequest request)
    {
        StringBuilder params = new StringBuilder();
        Map<String, String[]> parameterMap = request.getParameterMap();

        String queryString = request.getQueryString();
        // Without a query string, only the locale and application parameters are sent.
        if (null == queryString)
        {
            return "";
        }
        for (String key : parameterMap.keySet())
        {
            // A key is kept only if "key=" occurs in the query string, so form-body parameters are
            // dropped; _locale and _sasapp are skipped because getTimeoutUrl adds them itself.
            if (queryString.contains(key + "=") && !key.equals("_locale") && !key.equals("_sasapp"))
            {
               String[] values = parameterMap.get(key);
                if (null != values)
                {
                    // A key with several values yields one pair per value, each starting with '&'.
                    for (String value : values)
                    {
                        params.append(AMPERSAND).append(encode(key)).append(EQUALS).append(encode(value));
                    }
                }
            }
        }

        // Escaped for use inside a JavaScript string; the locale and application parameters are
        // not escaped this way.
        return JavaScriptUtils.javaScriptEscape(params.toString());
    }
    
    private static Locale getUserLocale(HttpServletRequest request)
    {
        Locale locale = FrameworkHelper.getUserLocale(request);

        if (null == locale)
        {
            // Falls back to the request's locale, which comes from Accept-Language or the server
            // default.
            locale = request.getLocale();
        }

        return locale;
    }
    
    private static String encode(String value)
    {
        if (null == value)
        {
            // A null value encodes as an empty string, so a missing application name gives
            // "_sasapp=".
            return "";
        }
        try
        {
            // Uses form encoding: a space becomes '+' and '&' becomes "%26".
            return URLEncoder.encode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException("Received UnsupportedEncodingException for 'UTF-8' which is a required encoding per the java.nio.charset.CharSet class.", e);
        }
    }

}
