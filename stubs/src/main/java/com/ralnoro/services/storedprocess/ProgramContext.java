/*
 * Stand-in for what the stored process server gives a program while it runs: the input
 * parameters, the data sources the client writes, the _webout output with its headers, the result
 * package and the condition code.
 */
package com.ralnoro.services.storedprocess;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.ralnoro.io.StreamHeader;
import com.ralnoro.services.publish.BinaryFileEntryInterface;
import com.ralnoro.services.publish.EntryInterface;

public final class ProgramContext {

    private final Map<String, String> parameters;

    private final Map<String, DataSourceStream> dataSources;

    private final StreamHeader weboutHeader = new StreamHeader();

    private ByteArrayOutputStream webout;

    private final List<EntryInterface> packageEntries = new ArrayList<EntryInterface>();

    private volatile int conditionCode;

    ProgramContext(Map<String, String> parameters, Map<String, DataSourceStream> dataSources) {
        this.parameters = Collections.unmodifiableMap(new HashMap<String, String>(parameters));
        this.dataSources = dataSources;
    }

    /** The input parameter of that name, or null. */
    public String getParameter(String name) {
        return parameters.get(name);
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    /**
     * What the client wrote to the data source of that name, once it has closed the stream.
     *
     * @return null when the client registered no such data source
     */
    public InputStream getDataSource(String name) throws InterruptedException {
        DataSourceStream dataSource = dataSources.get(name);
        return dataSource == null ? null : dataSource.read();
    }

    /** The header of the data source of that name, or null when the client registered none. */
    public StreamHeader getDataSourceHeader(String name) {
        DataSourceStream dataSource = dataSources.get(name);
        return dataSource == null ? null : dataSource.getHeader();
    }

    /** The _webout output stream, opened on the first call. */
    public synchronized OutputStream getWebout() {
        if (webout == null) {
            webout = new ByteArrayOutputStream();
        }
        return webout;
    }

    /** Sets a header of _webout, e.g. "HTTP:Content-type" to "text/plain; charset=UTF-8". */
    public void setWeboutHeader(String name, String value) {
        weboutHeader.setHeader(name, value);
    }

    /** Publishes a file in the result package. */
    public synchronized void addPackageFile(String name, String mimeType, byte[] content) {
        packageEntries.add(new BinaryFileEntry(name, mimeType, content.clone()));
    }

    public void setConditionCode(int conditionCode) {
        this.conditionCode = conditionCode;
    }

    /** What the program wrote to _webout, or null when it did not open it. */
    synchronized byte[] getWeboutBytes() {
        return webout == null ? null : webout.toByteArray();
    }

    StreamHeader getWeboutHeader() {
        return weboutHeader;
    }

    synchronized List<EntryInterface> getPackageEntries() {
        return new ArrayList<EntryInterface>(packageEntries);
    }

    int getConditionCode() {
        return conditionCode;
    }

    private static final class BinaryFileEntry implements BinaryFileEntryInterface {
        private final String name;
        private final String mimeType;
        private final byte[] content;

        BinaryFileEntry(String name, String mimeType, byte[] content) {
            this.name = name;
            this.mimeType = mimeType;
            this.content = content;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getMIMEType() {
            return mimeType;
        }

        @Override
        public InputStream getInputStream() {
            return new java.io.ByteArrayInputStream(content);
        }
    }
}
