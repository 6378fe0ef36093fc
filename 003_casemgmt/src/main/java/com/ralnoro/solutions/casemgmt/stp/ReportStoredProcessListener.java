package com.ralnoro.solutions.casemgmt.stp;

import com.ralnoro.io.InputStreamHeaderInterface;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Keeps the _webout output of a report stored process for the response to the request: as raw
 * bytes when {@link #setAsBytes(boolean) asBytes} is set, else as text, together with the
 * headers the output goes out with (its <code>Content-Type</code>).
 */
public class ReportStoredProcessListener extends StreamingStoredProcessListener
{
    private boolean asBytes;

    private byte[] byteBuffer;

    /**
     * getHeaders returns this map itself, so changes made by callers are seen here.
     */
    private final Map<String, String> headers = new HashMap<String, String>();

    /**
     * @param request the request the report is produced for; nothing of it is needed to read the
     *            output
     */
    public ReportStoredProcessListener(final HttpServletRequest request)
    {
    }

    @Override
    public void handleWeboutStream(final String name, final InputStreamHeaderInterface streamHeader, final InputStream in,
                                   final StoredProcess storedProcess) throws IOException
    {
        // Content-Type is only recorded when the stream header carries one. No default is put in
        // its place.
        if (streamHeader != null && streamHeader.getContentType() != null)
        {
            headers.put("Content-Type", streamHeader.getContentType());
        }

        // asBytes is read when the stream arrives, so it has to be set before the run. In byte
        // mode the text output stays empty; in text mode byteBuffer stays null.
        if (asBytes)
        {
            // Each _webout stream replaces the buffer, so only the last one is kept.
            byteBuffer = StoredProcess.readInputStreamIntoByteBuffer(in);
        } else
        {
            super.handleWeboutStream(name, streamHeader, in, storedProcess);
        }
    }

    public void setAsBytes(final boolean asBytes)
    {
        this.asBytes = asBytes;
    }

    /**
     * @return the _webout bytes when read as bytes, else null
     */
    public byte[] getByteBuffer()
    {
        return byteBuffer;
    }

    /**
     * @return the headers of the output by HTTP header name
     */
    public Map<String, String> getHeaders()
    {
        return headers;
    }
}
