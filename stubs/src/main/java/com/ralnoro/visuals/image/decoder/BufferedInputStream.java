/* Stand-in for the platform's buffered input stream of the image decoders: a buffered stream with mark and reset. */
package com.ralnoro.visuals.image.decoder;

import java.io.InputStream;

public class BufferedInputStream extends java.io.BufferedInputStream {

    public BufferedInputStream(InputStream in) {
        super(in);
    }
}
