/* Stand-in for the screen framework: a page button: id, label, the script it runs and whether it is enabled. */
package com.ralnoro.solutions.cpb.button;

public class Button {
	private String id;
	private final String label;
	private final String onClick;
	private boolean enabled = true;

	public Button(String id, String label, String onClick) {
		this.id = id;
		this.label = label;
		this.onClick = onClick;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public String getOnClick() {
		return onClick;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
