/*
 * Stand-in for the platform's stored process execution: runs the program of a stored process,
 * in the caller's thread when synchronous, else in a thread of its own, and hands back its
 * _webout output, result package, condition code and exceptions.
 */
package com.ralnoro.services.storedprocess;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import com.ralnoro.io.InputStreamHeaderInterface;
import com.ralnoro.io.OutputStreamHeaderInterface;
import com.ralnoro.services.publish.EntryInterface;
import com.ralnoro.services.publish.ResultPackageInterface;

public class Execution2 implements Execution2Interface {

    /** The name of the output stream that holds what the program wrote to _webout. */
    public static final String WEBOUT = "_webout";

    private final String storedProcessName;

    private final StoredProcessProgram program;

    private final Map<String, DataSourceStream> dataSources;

    private final ProgramContext context;

    private final CountDownLatch ended = new CountDownLatch(1);

    private final List<ExecutionException> exceptions = Collections.synchronizedList(new ArrayList<ExecutionException>());

    private volatile boolean completed;

    private volatile boolean destroyed;

    Execution2(String storedProcessName, StoredProcessProgram program, Map<String, String> parameters,
            Map<String, DataSourceStream> dataSources) {
        this.storedProcessName = storedProcessName;
        this.program = program;
        this.dataSources = dataSources;
        this.context = new ProgramContext(parameters, dataSources);
    }

    /** Runs the program, in this thread when synchronous. */
    void start(boolean synchronous) {
        if (synchronous) {
            run();
        } else {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Execution2.this.run();
                }
            }, "stored process " + storedProcessName);
            thread.setDaemon(true);
            thread.start();
        }
    }

    private void run() {
        try {
            program.run(context);
            completed = true;
        } catch (Exception e) {
            exceptions.add(new ExecutionException("The program of stored process " + storedProcessName + " failed", e));
        } finally {
            ended.countDown();
        }
    }

    @Override
    public int waitForCompletion() throws InterruptedException {
        ended.await();
        return completed ? 1 : 0;
    }

    @Override
    public int getSASConditionCode() {
        return context.getConditionCode();
    }

    @Override
    public Iterable<ExecutionException> getExceptions() {
        synchronized (exceptions) {
            return new ArrayList<ExecutionException>(exceptions);
        }
    }

    @Override
    public OutputStreamHeaderInterface getOutputStreamHeader(String name) {
        DataSourceStream dataSource = dataSources.get(name);
        return dataSource == null ? null : dataSource.getHeader();
    }

    @Override
    public OutputStream getOutputStream(String name) {
        DataSourceStream dataSource = dataSources.get(name);
        return dataSource == null ? null : dataSource.getOutputStream();
    }

    @Override
    public InputStreamHeaderInterface getInputStreamHeader(String name) {
        return WEBOUT.equals(name) && readWebout() != null ? context.getWeboutHeader() : null;
    }

    @Override
    public InputStream getInputStream(String name) {
        byte[] webout = WEBOUT.equals(name) ? readWebout() : null;
        return webout == null ? null : new ByteArrayInputStream(webout);
    }

    @Override
    public ResultPackageInterface getResultPackage() {
        final List<EntryInterface> entries = destroyed ? Collections.<EntryInterface>emptyList() : context.getPackageEntries();
        return new ResultPackageInterface() {
            @Override
            public Iterable<EntryInterface> getEntries() {
                return entries;
            }
        };
    }

    @Override
    public void destroy() {
        destroyed = true;
    }

    private byte[] readWebout() {
        return destroyed ? null : context.getWeboutBytes();
    }

    @Override
    public String toString() {
        return "Execution2[" + storedProcessName + "]";
    }
}
