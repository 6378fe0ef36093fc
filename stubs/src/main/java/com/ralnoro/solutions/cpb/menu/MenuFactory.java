/*
 * Stand-in for the screen framework: builds a menu from its definition for a UI context: entries whose "if"
 * is not true are left out, and URLs starting with "/" get the context's "contextPath" in front.
 */
package com.ralnoro.solutions.cpb.menu;

import com.ralnoro.solutions.cpb.expr.Expression;
import com.ralnoro.solutions.cpb.menu.def.MenuDefinitionNode;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;

import java.util.List;
import java.util.Locale;

public final class MenuFactory {
	private MenuFactory() {
	}

	/** With removeEmptyItems, an entry with neither a URL nor any shown entry beneath it is left out. */
	public static Menu createMenu(MenuDefinitionNode definition, String menuId, boolean removeEmptyItems, UIContext uiContext,
			Locale locale) throws EvaluationException {
		Menu menu = new Menu();
		addItems(definition.getChildren(), menu.getMenuItemList(), removeEmptyItems, uiContext);
		return menu;
	}

	private static void addItems(List<MenuDefinitionNode> nodes, List<MenuItem> items, boolean removeEmptyItems,
			UIContext uiContext) throws EvaluationException {
		for (MenuDefinitionNode node : nodes) {
			if (node.getCondition() != null && !Expression.isTrue(new Expression(node.getCondition()).evaluate(uiContext))) {
				continue;
			}
			String url = node.getUrl();
			if (url != null && url.startsWith("/") && uiContext.getValue("contextPath") != null) {
				url = uiContext.getValue("contextPath") + url;
			}
			MenuItem item = new MenuItem(node.getId(), node.getLabel(), url);
			item.setTarget(node.getTarget());
			addItems(node.getChildren(), item.getMenuItemList(), removeEmptyItems, uiContext);
			if (!removeEmptyItems || url != null || !item.getMenuItemList().isEmpty()) {
				items.add(item);
			}
		}
	}
}
