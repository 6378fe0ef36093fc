/* Stand-in for the platform's chained resource bundle: looks a key up in several bundles, first added first. */
package com.ralnoro.fsd.shared.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

public class ChainedResourceBundle extends ResourceBundle {

    private final List<ResourceBundle> bundles = new ArrayList<ResourceBundle>();
    private final List<String> bundleNames = new ArrayList<String>();

    public ChainedResourceBundle() {
    }

    /** Adds a bundle at the end of the chain; the name says where it came from. */
    public void addResourceBundle(ResourceBundle bundle, String name) {
        bundles.add(bundle);
        bundleNames.add(name);
    }

    @Override
    protected Object handleGetObject(String key) {
        for (ResourceBundle bundle : bundles) {
            if (bundle.containsKey(key)) {
                return bundle.getObject(key);
            }
        }
        return null;
    }

    @Override
    public Enumeration<String> getKeys() {
        Set<String> keys = new LinkedHashSet<String>();
        for (ResourceBundle bundle : bundles) {
            keys.addAll(bundle.keySet());
        }
        return Collections.enumeration(keys);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + bundleNames;
    }
}
