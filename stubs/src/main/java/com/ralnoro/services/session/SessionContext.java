/* Stand-in for the platform's session context: keeps its locks; destroy refuses while any is held, and a destroyed context can no longer be used. */
package com.ralnoro.services.session;

import java.util.HashSet;
import java.util.Set;

public class SessionContext implements SessionContextInterface {

    private final Set<Lock> locks = new HashSet<Lock>();
    private boolean timeoutDisabled;
    private boolean destroyed;

    @Override
    public synchronized Object lock(Object owner) {
        checkAlive();
        Lock lock = new Lock(owner);
        locks.add(lock);
        return lock;
    }

    @Override
    public synchronized void unlock(Object lock) {
        checkAlive();
        if (!locks.remove(lock)) {
            throw new IllegalArgumentException("Not a lock held on this session context: " + lock);
        }
    }

    @Override
    public synchronized void setTimeoutDisabled(boolean disabled) {
        this.timeoutDisabled = disabled;
    }

    public synchronized boolean isTimeoutDisabled() {
        return timeoutDisabled;
    }

    @Override
    public synchronized void destroy() throws LockingException {
        checkAlive();
        if (!locks.isEmpty()) {
            throw new LockingException("The session context is locked by " + locks);
        }
        destroyed = true;
    }

    public synchronized boolean isDestroyed() {
        return destroyed;
    }

    private void checkAlive() {
        if (destroyed) {
            throw new IllegalStateException("The session context has been destroyed");
        }
    }

    /** A lock taken by one owner. */
    private static final class Lock {
        private final Object owner;

        Lock(Object owner) {
            this.owner = owner;
        }

        @Override
        public String toString() {
            return "lock of " + owner;
        }
    }
}
