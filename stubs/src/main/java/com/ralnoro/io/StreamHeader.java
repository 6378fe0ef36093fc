/*
 * Stand-in for the platform's stream headers: the headers of one stream between a client and a
 * remote service, by name regardless of case. The content type is the header "HTTP:Content-type";
 * its charset parameter is the character encoding.
 */
package com.ralnoro.io;

import java.util.Map;
import java.util.TreeMap;

public class StreamHeader implements InputStreamHeaderInterface, OutputStreamHeaderInterface {

    public static final String CONTENT_TYPE = "HTTP:Content-type";

    private final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    @Override
    public synchronized void setHeader(String name, String value) {
        headers.put(name, value);
    }

    /** The header of that name, or null. */
    public synchronized String getHeader(String name) {
        return headers.get(name);
    }

    @Override
    public String getContentType() {
        return getHeader(CONTENT_TYPE);
    }

    @Override
    public String getCharacterEncoding() {
        String contentType = getContentType();
        if (contentType == null) {
            return null;
        }
        for (String parameter : contentType.split(";")) {
            String[] nameAndValue = parameter.trim().split("=", 2);
            if (nameAndValue.length == 2 && "charset".equalsIgnoreCase(nameAndValue[0].trim())) {
                return nameAndValue[1].trim().replace("\"", "");
            }
        }
        return null;
    }

    @Override
    public synchronized String toString() {
        return headers.toString();
    }
}
