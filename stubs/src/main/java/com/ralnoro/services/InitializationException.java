/* Stand-in for the platform's initialization exception: a platform service was used before it was set up. */
package com.ralnoro.services;

public class InitializationException extends Exception {

    private static final long serialVersionUID = 1L;

    public InitializationException(String message) {
        super(message);
    }
}
