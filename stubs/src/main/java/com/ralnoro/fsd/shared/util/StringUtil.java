/* Stand-in for the platform's string helpers: trimming, joining, capitalising and escaping for HTML, JavaScript and XML. */
package com.ralnoro.fsd.shared.util;

import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.lang.StringEscapeUtils;

public final class StringUtil {

    private StringUtil() {
    }

    /** Trims the text; null or only whitespace gives null. */
    public static String trimToNull(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        return trimmed.length() == 0 ? null : trimmed;
    }

    /** True for null or the empty string. */
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /** Joins the string forms of the items with the separator. */
    public static String join(Collection<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Iterator<?> it = items.iterator(); it.hasNext();) {
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    /** Upper-cases the first character: "case" gives "Case". */
    public static String capitalizeFirstChar(String text) {
        if (isEmpty(text)) {
            return text;
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /** Escapes the characters that have a meaning in HTML text and attribute values. */
    public static String escapeHTML(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Escapes the text for a JavaScript string literal that sits in an HTML page, in a script block
     * or in an attribute: quotes and the HTML characters become Unicode escapes, so neither the
     * string nor the surrounding markup can be ended early.
     */
    public static String escapeJSForHTML(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '\\': sb.append("\\\\"); break;
            case '\n': sb.append("\\n"); break;
            case '\r': sb.append("\\r"); break;
            case '\t': sb.append("\\t"); break;
            case '\'': sb.append("\\u0027"); break;
            case '"': sb.append("\\u0022"); break;
            case '<': sb.append("\\u003C"); break;
            case '>': sb.append("\\u003E"); break;
            case '&': sb.append("\\u0026"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Turns XML character references (&amp;amp;, &amp;lt;, &amp;#39; ...) back into characters. */
    public static String getXmlDecode(String text) {
        return StringEscapeUtils.unescapeXml(text);
    }
}
