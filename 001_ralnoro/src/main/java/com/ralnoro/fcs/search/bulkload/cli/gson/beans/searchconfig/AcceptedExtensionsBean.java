/*
 * Holds one accepted file extension as a single public string.
 */
package com.ralnoro.fcs.search.bulkload.cli.gson.beans.searchconfig;

public class AcceptedExtensionsBean {

    public String accepted_extension;

}
