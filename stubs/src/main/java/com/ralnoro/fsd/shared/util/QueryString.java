/* Stand-in for the platform's query string: an ordered, editable set of URL parameters, parsed from and written back to "a=1&b=2" form. */
package com.ralnoro.fsd.shared.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class QueryString {

    private static final String ENCODING = "UTF-8";

    /** Parameter name to value: a String, or a String[] when the name was given more than once. */
    private final Map<String, Object> params = new LinkedHashMap<String, Object>();

    public QueryString() {
    }

    /** Parses an encoded query string; a leading "?" is skipped and null gives an empty query string. */
    public QueryString(String query) {
        if (query == null) {
            return;
        }
        if (query.startsWith("?")) {
            query = query.substring(1);
        }
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            addParameter(decode(name), decode(value));
        }
    }

    /** Adds a value; a name already present keeps its values and gets this one too. */
    public void addParameter(String name, String value) {
        Object old = params.get(name);
        if (old == null) {
            params.put(name, value);
        } else if (old instanceof String[]) {
            String[] oldValues = (String[]) old;
            String[] values = new String[oldValues.length + 1];
            System.arraycopy(oldValues, 0, values, 0, oldValues.length);
            values[oldValues.length] = value;
            params.put(name, values);
        } else {
            params.put(name, new String[] {(String) old, value});
        }
    }

    /** Replaces every value of the name; a null value removes the parameter. */
    public void setParameter(String name, String value) {
        if (value == null) {
            params.remove(name);
        } else {
            params.put(name, value);
        }
    }

    /** Replaces every value of the name with the value's string form; null removes the parameter. */
    public void setParameter(String name, Object value) {
        setParameter(name, value == null ? null : value.toString());
    }

    /** The first value of the name, or null. */
    public String getParameter(String name) {
        Object value = params.get(name);
        if (value instanceof String[]) {
            return ((String[]) value)[0];
        }
        return (String) value;
    }

    public void removeParameter(String name) {
        params.remove(name);
    }

    /** The parameters, in order: each value is a String, or a String[] for a repeated name. */
    public Map<String, Object> getParamMap() {
        return Collections.unmodifiableMap(params);
    }

    /** The URL-encoded form, without a leading "?". */
    @Override
    public String toString() {
        return write(true);
    }

    /** The same as {@link #toString()} but with names and values left as they are. */
    public String toUnencodedString() {
        return write(false);
    }

    private String write(boolean encoded) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String[] values = entry.getValue() instanceof String[] ? (String[]) entry.getValue()
                    : new String[] {(String) entry.getValue()};
            for (String value : values) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(encoded ? encode(entry.getKey()) : entry.getKey()).append('=')
                        .append(encoded ? encode(value) : value);
            }
        }
        return sb.toString();
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
