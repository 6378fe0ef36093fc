/* Stand-in for the screen framework: the value of a table cell drawn as a link. */
package com.ralnoro.solutions.cpb.web.table.renderer;

public final class LinkCellRenderer {
	private LinkCellRenderer() {
	}

	public static class ValueObject {
		private final String url;
		private final String linkLabel;
		private final String target;
		private final String onClick;

		public ValueObject(String url, String linkLabel, String target, String onClick) {
			this.url = url;
			this.linkLabel = linkLabel;
			this.target = target;
			this.onClick = onClick;
		}

		public String getUrl() {
			return url;
		}

		public String getLinkLabel() {
			return linkLabel;
		}

		/** The window the link opens in, or null for the same window. */
		public String getTarget() {
			return target;
		}

		public String getOnClick() {
			return onClick;
		}
	}
}
