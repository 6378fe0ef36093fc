/* Stand-in for a data source stream of the stored process server: what the client writes, handed to the program once the client closes the stream. */
package com.ralnoro.services.storedprocess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

import com.ralnoro.io.StreamHeader;

class DataSourceStream {

    private final StreamHeader header = new StreamHeader();

    private final CountDownLatch written = new CountDownLatch(1);

    private final ByteArrayOutputStream content = new ByteArrayOutputStream() {
        @Override
        public void close() {
            written.countDown();
        }
    };

    StreamHeader getHeader() {
        return header;
    }

    /** The stream the client writes and closes. */
    ByteArrayOutputStream getOutputStream() {
        return content;
    }

    /** What the client wrote, once it has closed the stream. */
    InputStream read() throws InterruptedException {
        written.await();
        return new ByteArrayInputStream(content.toByteArray());
    }
}
