package com.ralnoro.solutions.casemgmt.i18n;

import com.ralnoro.fsd.shared.util.ChainedResourceBundle;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The application's localized texts. A key is looked up first in the site's own
 * <code>custom.properties</code> (optional, at the root of the class path), then in the
 * application's bundle <code>com.ralnoro.solutions.casemgmt.i18n.AppResources</code>. The methods
 * without a locale use the current user's locale.
 */
public final class AppProperties {

	/** Base name of the site's overrides. */
	public static final String CUSTOM_BUNDLE_NAME = "custom";

	/** Base name of the application's bundle. */
	public static final String BUNDLE_NAME = "com.ralnoro.solutions.casemgmt.i18n.AppResources";

	private AppProperties() {
	}

	/**
	 * @return the texts for the locale, the site's overrides before the application's bundle
	 */
	public static ResourceBundle getBundle(Locale locale) {
		// Bundles are added in this order so the site's overrides come before the application's
		// bundle. A new chain is built on every call.
		ChainedResourceBundle chain = new ChainedResourceBundle();
		try {
			// A missing custom.properties leaves the application's bundle alone in the chain.
			chain.addResourceBundle(ResourceBundle.getBundle(CUSTOM_BUNDLE_NAME, locale), CUSTOM_BUNDLE_NAME);
		} catch (MissingResourceException ignore) {
			// no site overrides
		}
		// Not caught: a missing application bundle throws MissingResourceException to the caller.
		chain.addResourceBundle(ResourceBundle.getBundle(BUNDLE_NAME, locale), BUNDLE_NAME);
		return chain;
	}

	/**
	 * @return whether the key has a text
	 */
	public static boolean hasProperty(String key) {
		return getBundle(getUserLocale()).containsKey(key);
	}

	/**
	 * @return the text of the key in the user's locale, or <code>???key???</code> when it has none
	 */
	public static String getProperty(String key) {
		return getProperty(key, getUserLocale());
	}

	/**
	 * @return the text of the key in the user's locale with the arguments put in its
	 *         {@link MessageFormat} placeholders; without arguments the text as it is
	 */
	public static String getMessage(String key, Object... args) {
		return formatMessage(key, getUserLocale(), args);
	}

	/**
	 * @return the text of the key in the locale
	 */
	public static String getMessage(String key, Locale locale) {
		return getProperty(key, locale);
	}

	private static String formatMessage(String key, Locale locale, Object[] args) {
		String text = getProperty(key, locale);
		// Without arguments the text skips MessageFormat, so quotes and braces in it stay exactly
		// as written.
		if (args == null || args.length == 0) {
			return text;
		}
		return new MessageFormat(text, locale).format(args);
	}

	private static String getProperty(String key, Locale locale) {
		ResourceBundle bundle = getBundle(locale);
		// A missing key gives "???key???" instead of an exception, so the gap shows on screen.
		return bundle.containsKey(key) ? bundle.getString(key) : "???" + key + "???";
	}

	private static Locale getUserLocale() {
		return ServiceLocator.getLocaleResolver().getUserLocale();
	}
}
