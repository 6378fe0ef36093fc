/*
 * Stand-in for the platform's software component in the metadata server: an application whose
 * "Application Configuration" property set is read from a properties file on the class path that
 * ships with the web application (for example metadata.properties). refresh() reads it again.
 */
package com.ralnoro.services.information.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

public class SoftwareComponent extends MetadataObject implements SoftwareComponentInterface {

    /** Name of the property set that holds the settings file. */
    public static final String APPLICATION_CONFIGURATION = "Application Configuration";

    private final String settingsResource;
    private volatile List<PropertySetInterface> propertySets;

    /**
     * @param name the component name, e.g. "Ent Case Mgmt Mid-Tier 6.3"
     * @param settingsResource class path resource of the settings file
     */
    public SoftwareComponent(String name, String settingsResource) {
        super("Application", name, null);
        this.settingsResource = settingsResource;
        refresh();
    }

    @Override
    public List<PropertySetInterface> getPropertySets() {
        return propertySets;
    }

    @Override
    public void refresh() {
        Properties settings = new Properties();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = SoftwareComponent.class.getClassLoader();
        }
        InputStream in = loader.getResourceAsStream(settingsResource);
        if (in == null) {
            throw new IllegalStateException("Settings file " + settingsResource + " of " + getName() + " is not on the class path");
        }
        try {
            try {
                settings.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read settings file " + settingsResource, e);
        }
        List<PropertyInterface> properties = new ArrayList<PropertyInterface>();
        for (String key : new TreeSet<String>(settings.stringPropertyNames())) {
            properties.add(new Property(key, settings.getProperty(key)));
        }
        List<PropertySetInterface> sets = new ArrayList<PropertySetInterface>();
        sets.add(new PropertySet(APPLICATION_CONFIGURATION, Collections.unmodifiableList(properties)));
        propertySets = Collections.unmodifiableList(sets);
    }

    private static final class PropertySet implements PropertySetInterface {
        private final String name;
        private final List<PropertyInterface> properties;

        PropertySet(String name, List<PropertyInterface> properties) {
            this.name = name;
            this.properties = properties;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public List<PropertyInterface> getSetProperties() {
            return properties;
        }
    }

    private static final class Property implements PropertyInterface {
        private final String key;
        private final String value;

        Property(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getValue() {
            return value;
        }
    }
}
