/* Stand-in for the platform's user context: holds the user's name, session context and metadata server until destroyed. */
package com.ralnoro.services.user;

import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

public class UserContext implements UserContextInterface {

    private final String name;
    private SessionContextInterface sessionContext;
    private ServerInterface authServer;

    public UserContext(String name, SessionContextInterface sessionContext, ServerInterface authServer) {
        this.name = name;
        this.sessionContext = sessionContext;
        this.authServer = authServer;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The session context; fails once the user context is destroyed. */
    @Override
    public synchronized SessionContextInterface getSessionContext() {
        if (sessionContext == null) {
            throw new IllegalStateException("The user context of " + name + " has been destroyed");
        }
        return sessionContext;
    }

    /** The metadata server, or null once the user context is destroyed. */
    @Override
    public synchronized ServerInterface getAuthServer() {
        return authServer;
    }

    @Override
    public synchronized void destroy() {
        sessionContext = null;
        authServer = null;
    }

    @Override
    public String toString() {
        return "UserContext[" + name + "]";
    }
}
