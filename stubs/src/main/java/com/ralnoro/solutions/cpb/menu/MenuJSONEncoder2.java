/* Stand-in for the screen framework: a menu as JSON {items: [{id, label, url, target, onClick, enabled, items}]}. */
package com.ralnoro.solutions.cpb.menu;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MenuJSONEncoder2 {
	private MenuJSONEncoder2() {
	}

	/** With indent the JSON is laid out on several lines. */
	public static String menuToJSON(Menu menu, boolean indent, HttpServletRequest request) throws JSONException {
		JSONObject json = new JSONObject().put("items", items(menu.getMenuItemList()));
		return indent ? json.toString(2) : json.toString();
	}

	private static JSONArray items(List<MenuItem> menuItems) {
		JSONArray array = new JSONArray();
		for (MenuItem item : menuItems) {
			array.put(new JSONObject().put("id", item.getId()).put("label", item.getLabel()).put("url", item.getUrl())
					.put("target", item.getTarget()).put("onClick", item.getOnClick()).put("enabled", item.isEnabled())
					.put("items", items(item.getMenuItemList())));
		}
		return array;
	}
}
