/* Stand-in for the platform's stored process service object: one run of a stored process, given its parameters and data source streams. */
package com.ralnoro.services.storedprocess;

import java.rmi.RemoteException;
import java.util.Map;

import com.ralnoro.services.ServiceException;

public interface StoredProcess2Interface {

    /** The input parameters of the run (name to value). */
    void setParameterValues(Map<String, String> parameters) throws RemoteException;

    /**
     * Registers a stream that the client writes to and the stored process reads as the data
     * source of that name.
     *
     * @param replace whether a stream already registered under the name is replaced by a new one
     * @return whether the stored process has a data source of that name; if not, nothing is
     *         registered
     */
    boolean addOutputStream(String name, boolean replace) throws RemoteException;

    /**
     * Starts the stored process.
     *
     * @param synchronous true to return when the run has ended; false to return at once, so that
     *            the client can write the data source streams while it runs
     * @param owner not used by the stand-in
     * @param debug not used by the stand-in
     * @param options not used by the stand-in
     * @return the run
     */
    Execution2Interface execute(boolean synchronous, Object owner, boolean debug, Object options)
            throws RemoteException, ServiceException, ExecutionException;

    /** Releases the service object; it can no longer be used. */
    void destroy() throws RemoteException;
}
