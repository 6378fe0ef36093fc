/* Stand-in for the platform's session service: each user context it makes has its own new session context and talks to the one metadata server. */
package com.ralnoro.services.session;

import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.user.UserContext;
import com.ralnoro.services.user.UserContextInterface;

public class SessionService implements SessionServiceInterface {

    private final ServerInterface metadataServer;

    public SessionService(ServerInterface metadataServer) {
        this.metadataServer = metadataServer;
    }

    @Override
    public UserContextInterface newUserContext(String userName) {
        return new UserContext(userName, new SessionContext(), metadataServer);
    }
}
