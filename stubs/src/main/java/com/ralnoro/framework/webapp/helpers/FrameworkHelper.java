/* Stand-in for the platform's web framework helper: the locale chosen for the user of a request. */
package com.ralnoro.framework.webapp.helpers;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.i18n.LocaleContext;
import org.springframework.context.i18n.LocaleContextHolder;

public final class FrameworkHelper {

    private FrameworkHelper() {
    }

    /**
     * The locale Spring has bound to the thread serving the request, or null when none is bound
     * (the caller then uses the request's own locale).
     */
    public static Locale getUserLocale(HttpServletRequest request) {
        LocaleContext localeContext = LocaleContextHolder.getLocaleContext();
        return localeContext == null ? null : localeContext.getLocale();
    }
}
