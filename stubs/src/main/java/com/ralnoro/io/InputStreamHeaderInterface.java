/* Stand-in for the platform's stream header: describes a stream that a remote service hands out. */
package com.ralnoro.io;

import java.rmi.RemoteException;

public interface InputStreamHeaderInterface {

    /** The character encoding of the stream, or null when the producer did not name one. */
    String getCharacterEncoding() throws RemoteException;

    /** The content type of the stream, or null when the producer did not name one. */
    String getContentType() throws RemoteException;
}
