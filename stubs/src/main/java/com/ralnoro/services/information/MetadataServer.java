/*
 * Stand-in for the platform's metadata server: holds the metadata objects it is given (software
 * components with their settings, stored processes, ...) and finds them by filter or path.
 */
package com.ralnoro.services.information;

import java.util.ArrayList;
import java.util.List;

import com.ralnoro.services.information.metadata.MetadataObject;
import com.ralnoro.services.information.metadata.PathUrl;

public class MetadataServer implements ServerInterface {

    private final List<MetadataObject> objects = new ArrayList<MetadataObject>();

    public MetadataServer(List<? extends MetadataObject> objects) {
        this.objects.addAll(objects);
    }

    public synchronized void add(MetadataObject object) {
        objects.add(object);
    }

    @Override
    public synchronized List<MetadataObject> search(Filter filter) {
        List<MetadataObject> found = new ArrayList<MetadataObject>();
        for (MetadataObject object : objects) {
            if (filter.matches(object)) {
                found.add(object);
            }
        }
        return found;
    }

    /** The object whose path is the given one, or null. */
    public synchronized MetadataObject getObjectByPath(PathUrl path) {
        for (MetadataObject object : objects) {
            if (path.equals(object.getPath())) {
                return object;
            }
        }
        return null;
    }

    @Override
    public synchronized void refreshAllData() {
        for (MetadataObject object : objects) {
            object.refresh();
        }
    }
}
