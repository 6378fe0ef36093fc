/*
 * Holds the five string settings that describe one data source and compares two beans by all five
 * settings, so equal settings give equal hash codes and the beans match as keys in hash-based
 * collections. The constructor is the only place the fields are set, and both equals and hashCode
 * read every field.
 */
package com.ralnoro.fcs.search;

/**
 * Value object to represent data sources.  The <equals> and
 * <hashCode> methods have been overridden so that two data
 * sources with the same settings compare as equal.
 */
public final class DataSourceBean {

    private String fetcherClass;
    private String itemsProperty;
    private String pullUrl;
    private String appendCasTicket;
    private String debugDisablePaging;

    /**
     * Every argument must be non-null, because equals and hashCode call methods on each field and
     * would throw NullPointerException otherwise.
     */
    public DataSourceBean (String fetcherClass,
                           String itemsProperty,
                           String pullUrl,
                           String appendCasTicket,
                           String debugDisablePaging) {

        this.fetcherClass = fetcherClass;
        this.itemsProperty = itemsProperty;
        this.pullUrl = pullUrl;
        this.appendCasTicket = appendCasTicket;
        this.debugDisablePaging = debugDisablePaging;
    }

    @Override
    public boolean equals (Object o) {

        if (this == o) {
            return true;
        }
        // Comparing exact classes rather than using instanceof means only another DataSourceBean
        // can ever be equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final DataSourceBean that = (DataSourceBean) o;

        if (!appendCasTicket.equals(that.appendCasTicket)) {
            return false;
        }
        if (!debugDisablePaging.equals(that.debugDisablePaging)) {
            return false;
        }
        if (!fetcherClass.equals(that.fetcherClass)) {
            return false;
        }
        if (!itemsProperty.equals(that.itemsProperty)) {
            return false;
        }
        if (!pullUrl.equals(that.pullUrl)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode () {

        // Combines the same five fields that equals compares, in a fixed order, so equal beans
        // always hash alike. For field hashes h1 to h5 the result is 31^4·h1 + 31^3·h2 + 31^2·h3 +
        // 31·h4 + h5, with int overflow wrapping silently.
        int result = fetcherClass.hashCode();
        result = 31 * result + itemsProperty.hashCode();
        result = 31 * result + pullUrl.hashCode();
        result = 31 * result + appendCasTicket.hashCode();
        result = 31 * result + debugDisablePaging.hashCode();
        return result;
    }
}
