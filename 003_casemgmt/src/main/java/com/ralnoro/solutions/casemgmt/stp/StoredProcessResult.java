package com.ralnoro.solutions.casemgmt.stp;

import java.util.Map;

/**
 * The output of a report stored process: its bytes and the headers they go out with.
 */
public class StoredProcessResult
{
    private boolean asBytes;

    /**
     * The setters keep, and the getters return, the given array and map without copying. Changes
     * by either side are shared.
     */
    private byte[] byteBuffer;

    private Map<String, String> headers;

    public boolean isAsBytes()
    {
        return asBytes;
    }

    public void setAsBytes(final boolean asBytes)
    {
        this.asBytes = asBytes;
    }

    public byte[] getByteBuffer()
    {
        return byteBuffer;
    }

    public void setByteBuffer(final byte[] byteBuffer)
    {
        this.byteBuffer = byteBuffer;
    }

    public Map<String, String> getHeaders()
    {
        return headers;
    }

    public void setHeaders(final Map<String, String> headers)
    {
        this.headers = headers;
    }
}
