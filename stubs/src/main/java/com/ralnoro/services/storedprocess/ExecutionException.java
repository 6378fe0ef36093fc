/* Stand-in for the platform's stored process execution exception: a run of a stored process could not be started or ended with an error. */
package com.ralnoro.services.storedprocess;

public class ExecutionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
