/* Stand-in for the platform's binary file entry: a published file with its name, MIME type and content. */
package com.ralnoro.services.publish;

import java.io.InputStream;

public interface BinaryFileEntryInterface extends EntryInterface {

    String getName();

    String getMIMEType();

    InputStream getInputStream();
}
