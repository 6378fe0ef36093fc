/* Stand-in for the screen framework: a menu: its entries in order. */
package com.ralnoro.solutions.cpb.menu;

import java.util.ArrayList;
import java.util.List;

public class Menu {
	private final List<MenuItem> menuItems;

	public Menu() {
		this(new ArrayList<MenuItem>());
	}

	public Menu(List<MenuItem> menuItems) {
		this.menuItems = new ArrayList<MenuItem>(menuItems);
	}

	public boolean hasMenuItems() {
		return !menuItems.isEmpty();
	}

	public List<MenuItem> getMenuItemList() {
		return menuItems;
	}

	public void addMenuItem(MenuItem item) {
		menuItems.add(item);
	}
}
