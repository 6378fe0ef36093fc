/*
 * Stand-in for the platform's locale and preference resolvers: the user's locale is the locale
 * bound to the current thread by Spring (the request's locale, once Spring's RequestContextFilter
 * or DispatcherServlet serves the request), else the JVM default.
 */
package com.ralnoro.framework.commons.resolvers;

import java.util.Locale;

import org.springframework.context.i18n.LocaleContextHolder;

public class UserLocaleResolver implements LocaleResolverInterface, PreferenceResolverInterface {

    @Override
    public Locale getUserLocale() {
        return LocaleContextHolder.getLocale();
    }
}
