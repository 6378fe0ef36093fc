/* Stand-in for the screen framework: a cell value that is a link (address and text), as exports and tables show it. */
package com.ralnoro.solutions.cpb.util;

public class HyperlinkInfo {
	public final String href;
	public final String label;

	public HyperlinkInfo(String href, String label) {
		this.href = href;
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}
}
