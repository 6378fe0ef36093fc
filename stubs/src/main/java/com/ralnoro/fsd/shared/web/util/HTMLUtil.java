/* Stand-in for the platform's HTML helpers: text shown left to right inside right-to-left pages. */
package com.ralnoro.fsd.shared.web.util;

public final class HTMLUtil {

    private HTMLUtil() {
    }

    /** Wraps the text in the Unicode marks (LRE, PDF) that show it left to right, also inside right-to-left text. */
    public static String wrapInLTRForcingMarkup(String text) {
        return "\u202A" + text + "\u202C";
    }
}
