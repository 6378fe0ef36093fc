/* Stand-in for the platform's user context: a signed-in user with its session context and its connection to the metadata server. */
package com.ralnoro.services.user;

import java.rmi.RemoteException;

import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.session.SessionContextInterface;

public interface UserContextInterface {

    String getName();

    SessionContextInterface getSessionContext() throws RemoteException;

    ServerInterface getAuthServer();

    void destroy() throws RemoteException;
}
