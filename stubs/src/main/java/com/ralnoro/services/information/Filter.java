/* Stand-in for the platform's metadata search filter: an attribute test ("Name" or "PublicType" equal to a value), optionally with a name. */
package com.ralnoro.services.information;

import com.ralnoro.services.information.metadata.MetadataObject;

public class Filter {

    /** The only operator the stand-in knows: the attribute equals the value. */
    public static final int EQUALS = 0;

    private final String attribute;
    private final int operator;
    private final String value;
    private String name;

    public Filter(String attribute, int operator, String value) {
        if (operator != EQUALS) {
            throw new IllegalArgumentException("Unsupported filter operator " + operator);
        }
        this.attribute = attribute;
        this.operator = operator;
        this.value = value;
    }

    /** Also requires the object's name to be this name. */
    public void setName(String name) {
        this.name = name;
    }

    /** True when the object passes the attribute test and, if set, has the name. */
    protected boolean matches(MetadataObject object) {
        String actual;
        if ("Name".equals(attribute)) {
            actual = object.getName();
        } else if ("PublicType".equals(attribute)) {
            actual = object.getPublicType();
        } else {
            return false;
        }
        return operator == EQUALS && value.equals(actual) && (name == null || name.equals(object.getName()));
    }
}
