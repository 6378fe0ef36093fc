/* Stand-in for the platform's parsing helpers: reads the list of right-to-left locales from a setting. */
package com.ralnoro.fsd.shared.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ParsingUtil {

    private ParsingUtil() {
    }

    /**
     * Parses locale names separated by commas, semicolons or spaces ("ar, he_IL, iw") into locales;
     * null or a blank setting gives an empty list.
     */
    public static List<Locale> parseRightToLeftSupportedLocales(String setting) {
        List<Locale> locales = new ArrayList<Locale>();
        if (setting == null) {
            return locales;
        }
        for (String name : setting.split("[,;\\s]+")) {
            if (name.length() == 0) {
                continue;
            }
            String[] parts = name.split("[_-]");
            if (parts.length == 1) {
                locales.add(new Locale(parts[0]));
            } else if (parts.length == 2) {
                locales.add(new Locale(parts[0], parts[1]));
            } else {
                locales.add(new Locale(parts[0], parts[1], parts[2]));
            }
        }
        return locales;
    }
}
