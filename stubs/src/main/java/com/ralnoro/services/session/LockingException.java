/* Stand-in for the platform's session locking exception: a session context that is still locked cannot be destroyed. */
package com.ralnoro.services.session;

public class LockingException extends Exception {

    private static final long serialVersionUID = 1L;

    public LockingException(String message) {
        super(message);
    }
}
