/* Stand-in for the platform's stored process execution: a run of a stored process, with its data source streams, its _webout output, its result package and its codes. */
package com.ralnoro.services.storedprocess;

import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;

import com.ralnoro.io.InputStreamHeaderInterface;
import com.ralnoro.io.OutputStreamHeaderInterface;
import com.ralnoro.services.publish.ResultPackageInterface;

public interface Execution2Interface {

    /**
     * Waits until the run has ended.
     *
     * @return 1 when the program ran to its end, 0 when it ended with an exception (see
     *         {@link #getExceptions()})
     */
    int waitForCompletion() throws InterruptedException;

    /** The condition code the program set (0 unless it set one). */
    int getSASConditionCode() throws RemoteException;

    /** The exceptions the run ended with. */
    Iterable<ExecutionException> getExceptions();

    /** The header of the data source stream of that name, or null when none was registered. */
    OutputStreamHeaderInterface getOutputStreamHeader(String name);

    /**
     * The data source stream of that name, or null when none was registered. The stored process
     * reads what was written once the stream is closed.
     */
    OutputStream getOutputStream(String name) throws RemoteException;

    /** The header of the output stream of that name (e.g. "_webout"), or null when the program wrote none. */
    InputStreamHeaderInterface getInputStreamHeader(String name) throws RemoteException;

    /** What the program wrote to the output stream of that name (e.g. "_webout"), or null when it wrote none. */
    InputStream getInputStream(String name) throws RemoteException;

    /** The files the program published. */
    ResultPackageInterface getResultPackage() throws RemoteException;

    /** Releases the run and its streams. */
    void destroy() throws RemoteException;
}
