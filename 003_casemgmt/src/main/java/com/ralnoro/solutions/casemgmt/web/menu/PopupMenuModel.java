package com.ralnoro.solutions.casemgmt.web.menu;

import com.ralnoro.solutions.cpb.menu.MenuItem;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The items of the popup menu of one entity in a list, built for the current user.
 */
public interface PopupMenuModel {
	/** @param key the key of the entity the menu is for */
	List<MenuItem> getModel(HttpServletRequest request, String key);
}
