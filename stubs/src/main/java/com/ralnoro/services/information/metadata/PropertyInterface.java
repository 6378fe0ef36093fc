/* Stand-in for the platform's metadata property: one key and value of a property set. */
package com.ralnoro.services.information.metadata;

public interface PropertyInterface {

    String getKey();

    String getValue();
}
