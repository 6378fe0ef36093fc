/*
 * Stand-in for the screen framework: a menu read from a menu XML file, in the stand-in's own plain form:
 * <menus><menu id="mainNavigationMenu"><item id="cases" label="Cases" url="/Cases.do" target="_self"
 * if="expression"> (nested items) </item></menu></menus>. A root <menu> alone is read the same way.
 * Names in "if" expressions must be variables of the registry given (or registered functions).
 */
package com.ralnoro.solutions.cpb.menu.def;

import com.ralnoro.solutions.cpb.expr.Expression;
import com.ralnoro.solutions.cpb.expr.VariableRegistry;
import com.ralnoro.solutions.cpb.expr.function.Function;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class MenuDefinitionNode {
	private final String id;
	private final String label;
	private final String url;
	private final String target;
	private final String condition;
	private final List<MenuDefinitionNode> children = new ArrayList<MenuDefinitionNode>();

	private MenuDefinitionNode(Element element, VariableRegistry registry) {
		id = element.getAttributeValue("id");
		label = element.getAttributeValue("label");
		url = element.getAttributeValue("url");
		target = element.getAttributeValue("target");
		condition = element.getAttributeValue("if");
		if (condition != null) {
			for (String name : new Expression(condition).getNames()) {
				if (!registry.isRegistered(name) && Function.getFunction(name) == null) {
					throw new IllegalArgumentException("menu item " + id + " names an unknown variable: " + name);
				}
			}
		}
		for (Object child : element.getChildren("item")) {
			children.add(new MenuDefinitionNode((Element) child, registry));
		}
	}

	/** The menu with the id, or null when the file has none; an unreadable file throws IllegalArgumentException. */
	public static MenuDefinitionNode parse(InputStream in, VariableRegistry registry, String menuId) {
		try {
			SAXBuilder builder = new SAXBuilder();
			builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element root = builder.build(in).getRootElement();
			List<Element> menus = new ArrayList<Element>();
			if ("menu".equals(root.getName())) {
				menus.add(root);
			}
			for (Object menu : root.getChildren("menu")) {
				menus.add((Element) menu);
			}
			for (Element menu : menus) {
				if (menuId.equals(menu.getAttributeValue("id"))) {
					return new MenuDefinitionNode(menu, registry);
				}
			}
			return null;
		} catch (JDOMException e) {
			throw new IllegalArgumentException("Cannot read menu " + menuId + ": " + e.getMessage(), e);
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot read menu " + menuId + ": " + e.getMessage(), e);
		}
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

	/** The expression that must be true for the entry to be shown, or null. */
	public String getCondition() {
		return condition;
	}

	public List<MenuDefinitionNode> getChildren() {
		return children;
	}
}
