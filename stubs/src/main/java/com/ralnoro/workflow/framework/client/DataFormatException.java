/* Stand-in for the workflow engine client's data format exception: a data object's value does not have the form its type asks for. */
package com.ralnoro.workflow.framework.client;

public class DataFormatException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataFormatException(String message) {
        super(message);
    }

    public DataFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
