/* Stand-in for the platform's table sort exception: thrown when a table model cannot sort. */
package com.ralnoro.table;

public class SortException extends Exception {

    private static final long serialVersionUID = 1L;

    public SortException(String message) {
        super(message);
    }

    public SortException(String message, Throwable cause) {
        super(message, cause);
    }
}
