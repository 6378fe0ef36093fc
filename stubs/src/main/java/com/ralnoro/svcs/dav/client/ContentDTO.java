/* Stand-in for the platform's DAV client content holder: keeps the bytes of one content item in memory. */
package com.ralnoro.svcs.dav.client;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ContentDTO {

	private byte[] contents;

	public ContentDTO(byte[] contents) {
		this.contents = contents;
	}

	public byte[] getContents() {
		return contents;
	}

	/** A new stream over the same bytes on every call. */
	public InputStream getInputStream() {
		return new ByteArrayInputStream(contents);
	}
}
