/*
 * Two outcome constants, each carrying a lowercase code string that getStatusCode returns.
 */
package com.ralnoro.fcs.search.bulkload.cli.components;

public enum Status {

    SUCCESSFUL("successful"), UNSUCCESSFUL("unsuccessful");

    private String statusCode;

    private Status(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusCode() {
        return statusCode;
    }

}
