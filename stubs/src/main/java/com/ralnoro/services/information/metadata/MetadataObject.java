/* Stand-in for the platform's metadata objects: the name, public type and path by which the metadata server finds an object. */
package com.ralnoro.services.information.metadata;

public abstract class MetadataObject implements MetadataInterface {

    private final String publicType;
    private final String name;
    private final PathUrl path;

    /**
     * @param publicType the type searched by the attribute "PublicType", e.g. "Application"
     * @param name the name searched by the attribute "Name"
     * @param path the path of the object, or null
     */
    protected MetadataObject(String publicType, String name, PathUrl path) {
        this.publicType = publicType;
        this.name = name;
        this.path = path;
    }

    public String getPublicType() {
        return publicType;
    }

    public String getName() {
        return name;
    }

    public PathUrl getPath() {
        return path;
    }

    /** Re-reads what the object was made from; nothing by default. */
    public void refresh() {
    }

    @Override
    public String toString() {
        return publicType + " " + name;
    }
}
