/*
 * Stand-in for the platform's stored process service object: made by the stored process's
 * metadata, it takes the parameters and data source streams of one run and starts the program.
 */
package com.ralnoro.services.storedprocess;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class StoredProcess2 implements StoredProcess2Interface {

    private final String name;

    private final StoredProcessProgram program;

    private final Collection<String> dataSourceNames;

    private Map<String, String> parameters = new HashMap<String, String>();

    private final Map<String, DataSourceStream> dataSources = new LinkedHashMap<String, DataSourceStream>();

    private boolean destroyed;

    /**
     * @param name the name of the stored process
     * @param program its program
     * @param dataSourceNames the data sources it reads
     */
    public StoredProcess2(String name, StoredProcessProgram program, Collection<String> dataSourceNames) {
        this.name = name;
        this.program = program;
        this.dataSourceNames = dataSourceNames;
    }

    @Override
    public synchronized void setParameterValues(Map<String, String> parameters) {
        checkAlive();
        this.parameters = new HashMap<String, String>(parameters);
    }

    @Override
    public synchronized boolean addOutputStream(String dataSourceName, boolean replace) {
        checkAlive();
        if (!dataSourceNames.contains(dataSourceName)) {
            return false;
        }
        if (replace || !dataSources.containsKey(dataSourceName)) {
            dataSources.put(dataSourceName, new DataSourceStream());
        }
        return true;
    }

    @Override
    public synchronized Execution2Interface execute(boolean synchronous, Object owner, boolean debug, Object options) {
        checkAlive();
        Execution2 execution = new Execution2(name, program, parameters,
                new LinkedHashMap<String, DataSourceStream>(dataSources));
        execution.start(synchronous);
        return execution;
    }

    @Override
    public synchronized void destroy() {
        destroyed = true;
        dataSources.clear();
    }

    private void checkAlive() {
        if (destroyed) {
            throw new IllegalStateException("The service object of stored process " + name + " has been destroyed");
        }
    }

    @Override
    public String toString() {
        return "StoredProcess2[" + name + "]";
    }
}
