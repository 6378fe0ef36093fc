/* Stand-in for the platform's metadata property set: a named list of properties of a software component. */
package com.ralnoro.services.information.metadata;

import java.util.List;

public interface PropertySetInterface {

    String getName();

    /** The properties, as {@link PropertyInterface} items. */
    @SuppressWarnings("rawtypes")
    List getSetProperties();
}
