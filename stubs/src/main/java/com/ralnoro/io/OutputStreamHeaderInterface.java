/* Stand-in for the platform's stream header of a stream written to a remote service: the headers that describe what is written. */
package com.ralnoro.io;

public interface OutputStreamHeaderInterface {

    /** Sets a header of the stream, e.g. "HTTP:Content-type" to "text/xml". */
    void setHeader(String name, String value);
}
