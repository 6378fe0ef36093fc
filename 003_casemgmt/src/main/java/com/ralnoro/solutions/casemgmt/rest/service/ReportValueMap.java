/*
 * Holds a lookup from source values to report values built from a value_map XML element, with an
 * optional fallback for values that have no mapping. buildValueMap collects each value_map_item's
 * map_from_value and map_to_value texts into a map and also reads value_if_unmapped. Every text
 * goes through getValueMapValue first. get then answers lookups from that map.
 */
package com.ralnoro.solutions.casemgmt.rest.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

class ReportValueMap {

    public static final String VALUE_MAP = "value_map";
    public static final String VALUE_MAP_ITEM = "value_map_item";

    public static final String MAP_FROM_VALUE = "map_from_value";
    public static final String MAP_TO_VALUE = "map_to_value";

    public static final String VALUE_IF_UNMAPPED = "value_if_unmapped";

    static ReportValueMap buildValueMap(Element valueMapElem) {
        List valueMapItems = valueMapElem.getChildren(VALUE_MAP_ITEM);
        Map<String, String> map = mapValues(valueMapItems);
        Element otherValueElem = valueMapElem.getChild(VALUE_IF_UNMAPPED);
        String otherValue = otherValueElem == null ? null : getValueMapValue(otherValueElem);
        return new ReportValueMap(map, otherValue);
    }

    private static Map<String, String> mapValues(List valueMapItems) {
        Map<String, String> map = new HashMap<String, String>();
        for (Object item : valueMapItems) {
            Element elem = (Element) item;
            String mapFromValue = getValueMapValue(elem.getChild(MAP_FROM_VALUE));
            String mapToValue = getValueMapValue(elem.getChild(MAP_TO_VALUE));
            // A repeated from-value overwrites the earlier item, and a null from-value is accepted
            // as a key by the HashMap.
            map.put(mapFromValue, mapToValue);
        }
        return map;
    }

    /**
     * Empty text gives null, whitespace-only text gives "", and anything else is trimmed: "  A "
     * gives "A".
     */
    private static String getValueMapValue(Element elem) {
        String str = elem.getText();
        boolean isNull = str == null || str.length() == 0;
        boolean isEmpty = !isNull && str.trim().isEmpty();
        return isNull ? null : isEmpty ? "" : elem.getText().trim();
    }

    ReportValueMap(Map<String, String> map, String valueIfUnmapped) {
        this.mappedValues = map;
        this.valueIfUnmapped = valueIfUnmapped;
    }

    private Map<String, String> mappedValues;
    private String valueIfUnmapped;

    public String get(String key) {
        // containsKey is used so that a key mapped to null returns null rather than the fallback.
        // Unmapped keys get valueIfUnmapped, which may itself be null.
        return mappedValues.containsKey(key) ? mappedValues.get(key) : valueIfUnmapped;
    }

    @Override
    public String toString() {
        return "ReportValueMap: {mappedValues: " + (mappedValues == null ? "{}" : mappedValues.toString()) + ", valueIfUnmapped: "
                + valueIfUnmapped + "}";
    }
}
