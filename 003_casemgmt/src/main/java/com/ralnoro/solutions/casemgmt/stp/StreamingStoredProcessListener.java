package com.ralnoro.solutions.casemgmt.stp;

import com.ralnoro.io.InputStreamHeaderInterface;
import com.ralnoro.services.publish.DatasetEntryInterface;

import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps the _webout output of a stored process as text, decoded by
 * {@link StoredProcess#readInputStreamIntoStringBuffer}. The result package is not read.
 */
public class StreamingStoredProcessListener implements StoredProcessListener
{
    /**
     * Text adds up across calls, so one listener serves one run. Otherwise the outputs of several
     * runs run together.
     */
    private final StringBuilder output = new StringBuilder();

    @Override
    public void handleWeboutStream(final String name, final InputStreamHeaderInterface streamHeader, final InputStream in,
                                   final StoredProcess storedProcess) throws IOException
    {
        StoredProcess.readInputStreamIntoStringBuffer(in, streamHeader, output);
    }

    @Override
    public void handlePackagedStream(final String name, final String mimeType, final InputStream in, final StoredProcess storedProcess)
            throws IOException
    {
        // Packaged entries are closed unread, so their content is dropped and the stream is not
        // left open.
        in.close();
    }

    /**
     * Datasets are ignored.
     */
    @Override
    public void handleDataset(final DatasetEntryInterface dataset, final StoredProcess storedProcess)
    {
    }

    @Override
    public void handleExecutionComplete(final StoredProcess storedProcess)
    {
    }

    /**
     * @return the _webout text; empty when the stored process wrote none
     */
    public String getOutput()
    {
        return output.toString();
    }
}
