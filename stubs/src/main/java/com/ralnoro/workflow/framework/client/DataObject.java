/* Stand-in for the workflow engine client's data object: a labelled, typed value carried by a task; the typed getters check the value's form. */
package com.ralnoro.workflow.framework.client;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class DataObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The kinds of value a data object holds. */
    public enum Type {
        TEXT, NUMBER, DATE, ITEM_LIST, URL, EMAIL, XML_OBJECT
    }

    private final String label;
    private final Type type;
    private Object value;

    public DataObject(String label, Type type, Object value) {
        this.label = label;
        this.type = type;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public Type getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getText() throws DataFormatException {
        return value == null ? null : value.toString();
    }

    /** The value as a number; text is parsed as a decimal number. */
    public Double getNumber() throws DataFormatException {
        if (value == null || value instanceof Number) {
            return value == null ? null : Double.valueOf(((Number) value).doubleValue());
        }
        try {
            return Double.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new DataFormatException("Not a number: " + value, e);
        }
    }

    /** The value as a date; text is read as yyyy-MM-dd. */
    public Date getDate() throws DataFormatException {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            format.setLenient(false);
            return format.parse(value.toString().trim());
        } catch (ParseException e) {
            throw new DataFormatException("Not a date: " + value, e);
        }
    }

    /** The value as a list of items; text is split at commas. */
    public List<String> getItemList() throws DataFormatException {
        List<String> items = new ArrayList<String>();
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                items.add(String.valueOf(item));
            }
        } else if (value != null) {
            for (String item : Arrays.asList(value.toString().split(","))) {
                items.add(item.trim());
            }
        }
        return items;
    }

    public URL getURL() throws DataFormatException {
        if (value == null || value instanceof URL) {
            return (URL) value;
        }
        try {
            return new URL(value.toString().trim());
        } catch (MalformedURLException e) {
            throw new DataFormatException("Not a URL: " + value, e);
        }
    }

    /** The value as an e-mail address: text with one "@" that has something on both sides. */
    public String getEmail() throws DataFormatException {
        if (value == null) {
            return null;
        }
        String email = value.toString().trim();
        int at = email.indexOf('@');
        if (at <= 0 || at != email.lastIndexOf('@') || at == email.length() - 1) {
            throw new DataFormatException("Not an e-mail address: " + value);
        }
        return email;
    }

    /** The value as XML text: it must start with a tag. */
    public String getXMLValue() throws DataFormatException {
        if (value == null) {
            return null;
        }
        String xml = value.toString().trim();
        if (!xml.startsWith("<")) {
            throw new DataFormatException("Not XML: " + value);
        }
        return xml;
    }

    @Override
    public String toString() {
        return label + "=" + value;
    }
}
