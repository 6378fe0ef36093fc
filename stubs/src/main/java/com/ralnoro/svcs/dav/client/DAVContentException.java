/* Stand-in for the platform's DAV content client exception: content could not be read or written. */
package com.ralnoro.svcs.dav.client;

public class DAVContentException extends Exception {

    private static final long serialVersionUID = 1L;

    public DAVContentException(String message) {
        super(message);
    }

    public DAVContentException(String message, Throwable cause) {
        super(message, cause);
    }

    public DAVContentException(Throwable cause) {
        super(cause);
    }
}
