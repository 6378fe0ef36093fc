package com.ralnoro.solutions.casemgmt.stp;

import com.ralnoro.io.InputStreamHeaderInterface;
import com.ralnoro.services.publish.DatasetEntryInterface;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * Receives the output of a stored process run by {@link StoredProcess#execute}: the _webout
 * stream, then each entry of the result package, then the end of the run. The streams are only
 * valid during the call.
 */
public interface StoredProcessListener
{
    /**
     * The stream has to be read before returning. It arrives before any packaged entry.
     */
    void handleWeboutStream(String name, InputStreamHeaderInterface streamHeader, InputStream in, StoredProcess storedProcess)
            throws IOException;

    /**
     * Each entry of the result package. The listener either reads or closes the stream.
     */
    void handlePackagedStream(String name, String mimeType, InputStream in, StoredProcess storedProcess) throws IOException;

    void handleDataset(DatasetEntryInterface dataset, StoredProcess storedProcess) throws SQLException;

    /**
     * Called last, after every stream and dataset.
     */
    void handleExecutionComplete(StoredProcess storedProcess);
}
