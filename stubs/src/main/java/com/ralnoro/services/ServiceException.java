/* Stand-in for the platform's foundation service exception: a checked failure of a platform service call. */
package com.ralnoro.services;

public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
