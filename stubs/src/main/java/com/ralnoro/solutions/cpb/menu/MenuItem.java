/* Stand-in for the screen framework: an entry of a menu: a label, a link or script, and entries beneath it. */
package com.ralnoro.solutions.cpb.menu;

import java.util.ArrayList;
import java.util.List;

public class MenuItem {
	private final String id;
	private final String label;
	private final String url;
	private String target;
	private String onClick;
	private boolean enabled = true;
	private final List<MenuItem> menuItems = new ArrayList<MenuItem>();

	public MenuItem(String id, String label, String url) {
		this.id = id;
		this.label = label;
		this.url = url;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public String getUrl() {
		return url;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getOnClick() {
		return onClick;
	}

	public void setOnClick(String onClick) {
		this.onClick = onClick;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public List<MenuItem> getMenuItemList() {
		return menuItems;
	}

	public void addMenuItem(MenuItem item) {
		menuItems.add(item);
	}
}
