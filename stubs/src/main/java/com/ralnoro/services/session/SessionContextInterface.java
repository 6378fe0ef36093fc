/* Stand-in for the platform's session context: the server-side session of a user, which holders lock to keep it alive. */
package com.ralnoro.services.session;

import java.rmi.RemoteException;

public interface SessionContextInterface {

    /** Locks the session for the owner and returns the lock to give back to unlock. */
    Object lock(Object owner) throws RemoteException;

    void unlock(Object lock) throws RemoteException;

    void setTimeoutDisabled(boolean disabled);

    /** Ends the session; fails with LockingException while locks are held. */
    void destroy() throws RemoteException, LockingException;
}
