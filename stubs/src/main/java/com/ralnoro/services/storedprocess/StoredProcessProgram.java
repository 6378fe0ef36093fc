/*
 * Stand-in for the program of a stored process on the stored process server: the Java code that
 * the web application installs for a stored process. It reads its parameters and data sources and
 * writes its _webout output, published files and condition code through the context.
 */
package com.ralnoro.services.storedprocess;

public interface StoredProcessProgram {

    /** Runs the program; an exception ends the run with an error. */
    void run(ProgramContext context) throws Exception;
}
