/* Stand-in for the platform's session service: starts the server-side sessions of the users. */
package com.ralnoro.services.session;

import com.ralnoro.services.user.UserContextInterface;

public interface SessionServiceInterface {

    /** Starts a new session context for the user and returns the user's context in it. */
    UserContextInterface newUserContext(String userName);
}
