/* Stand-in for the platform's metadata path: the location of a metadata object, such as SBIP://METASERVER/Products/name(StoredProcess). */
package com.ralnoro.services.information.metadata;

public class PathUrl {

    private final String path;

    public PathUrl(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PathUrl && path.equals(((PathUrl) other).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path;
    }
}
