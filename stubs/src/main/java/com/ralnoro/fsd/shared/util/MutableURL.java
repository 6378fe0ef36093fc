/* Stand-in for the platform's mutable URL: a path with an editable query string. */
package com.ralnoro.fsd.shared.util;

public class MutableURL {

    private String path = "";
    private final QueryString queryString = new QueryString();

    public MutableURL() {
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** The query string of this URL; changes to it change the URL. */
    public QueryString getQueryString() {
        return queryString;
    }

    /** The path, followed by "?" and the encoded query string when there is one. */
    @Override
    public String toString() {
        String query = queryString.toString();
        return query.length() == 0 ? path : path + "?" + query;
    }
}
