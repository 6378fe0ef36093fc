/* Stand-in for the platform's HTML helpers: markup around text shown inside right-to-left pages. */
package com.ralnoro.fsd.shared.web.util;

public final class HTMLUtil {

    private HTMLUtil() {
    }

    /** Wraps the text in markup that shows it left to right, also inside right-to-left text. */
    public static String wrapInLTRForcingMarkup(String text) {
        return "<span dir=\"ltr\">" + text + "</span>";
    }
}
