/* Stand-in for the platform's generic comparator: orders objects by the value a named getter returns, ascending or descending; nulls come first when ascending. */
package com.ralnoro.fraud.commons.util;

import java.lang.reflect.Method;
import java.util.Comparator;

public class GenericComparator<T> implements Comparator<T> {

    private final String getterName;
    private boolean ascending;

    /**
     * @param getterName name of a public no-argument method whose result is Comparable
     * @param ascending true for the natural order of the values
     */
    public GenericComparator(String getterName, boolean ascending) {
        this.getterName = getterName;
        this.ascending = ascending;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    @Override
    public int compare(T first, T second) {
        @SuppressWarnings("unchecked")
        Comparable<Object> value1 = (Comparable<Object>) valueOf(first);
        Object value2 = valueOf(second);
        int result;
        if (value1 == null) {
            result = value2 == null ? 0 : -1;
        } else if (value2 == null) {
            result = 1;
        } else {
            result = value1.compareTo(value2);
        }
        return ascending ? result : -result;
    }

    private Object valueOf(T object) {
        try {
            Method getter = object.getClass().getMethod(getterName);
            return getter.invoke(object);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot call " + getterName + " on " + object, e);
        }
    }
}
