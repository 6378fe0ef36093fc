/* Stand-in for the platform's stored process search filter: an attribute test that only stored processes pass. */
package com.ralnoro.services.storedprocess.metadata;

import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.metadata.MetadataObject;

public class StoredProcessFilter extends Filter {

    public StoredProcessFilter(String attribute, int operator, String value) {
        super(attribute, operator, value);
    }

    @Override
    protected boolean matches(MetadataObject object) {
        return object instanceof StoredProcessInterface && super.matches(object);
    }
}
