/*
 * Stand-in for the screen framework: reads a UI definition from the stand-in's own plain XML form:
 *
 * <ui-definition type="case">                      type: key of a registered UI definition type
 *   <screen id="main">
 *     <set name="TEMP.X" value="expression"/>        run in order when the screen is initialised
 *     <field name="CASE.CASE_DESC" label="Description" required="true" read-only="false"
 *            default="expression" component="ComponentName">   (all but name optional)
 *       <param name="p" value="expression"/>
 *     </field>
 *     <datagrid name="X.GRID" label="..." component="GenericEntityGrid" filter="expression"
 *               enabled="expression" read-only="expression" page-size="10">
 *       <column name="X.COL" label="..." renderer="dateRenderer" renderer-args="..."/>
 *       <param name="tableName" value="'X'"/>
 *       <datastore data="expression"/>                  the rows (a list of maps), when no component gives them
 *       <action id="..." label="..." onclick="javascript"/>
 *     </datagrid>
 *     <validation test="expression" message="message.key"/>
 *   </screen>
 * </ui-definition>
 *
 * A field or grid naming a component with a registered ComponentDefinition must give its required parameters.
 */
package com.ralnoro.solutions.cpb.screendefs.xml;

import com.ralnoro.solutions.cpb.expr.Expression;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.runtime.UIDefinitionParseException;
import com.ralnoro.solutions.cpb.runtime.component.ComponentDefinition;
import com.ralnoro.solutions.cpb.screendefs.BasicDataGridColumn;
import com.ralnoro.solutions.cpb.screendefs.DataGridColumn;
import com.ralnoro.solutions.cpb.screendefs.Field;
import com.ralnoro.solutions.cpb.screendefs.Screen;
import com.ralnoro.solutions.cpb.screendefs.UIDefinition;
import com.ralnoro.solutions.cpb.web.datagrid.store.AbstractNonCachingDataStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public final class XMLUIDefinitionParser {
	private XMLUIDefinitionParser() {
	}

	@SuppressWarnings("unchecked")
	public static UIDefinition parse(InputStream in, String fileName) throws UIDefinitionParseException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			byte[] source = bytes.toByteArray();
			SAXBuilder builder = new SAXBuilder();
			builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document document = builder.build(new ByteArrayInputStream(source));
			Element root = document.getRootElement();
			UIDefinition definition = new UIDefinition(root.getAttributeValue("type"), fileName, source);
			for (Element screenElement : (List<Element>) root.getChildren("screen")) {
				definition.addScreen(parseScreen(screenElement));
			}
			return definition;
		} catch (JDOMException e) {
			throw new UIDefinitionParseException("Cannot read UI definition " + fileName + ": " + e.getMessage(), e);
		} catch (IOException e) {
			throw new UIDefinitionParseException("Cannot read UI definition " + fileName + ": " + e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			throw new UIDefinitionParseException("Invalid UI definition " + fileName + ": " + e.getMessage(), e);
		}
	}

	@SuppressWarnings("unchecked")
	private static Screen parseScreen(Element element) {
		Screen screen = new Screen(element.getAttributeValue("id"));
		for (Element child : (List<Element>) element.getChildren()) {
			String tag = child.getName();
			if ("set".equals(tag)) {
				screen.getInitializers().add(new String[] { child.getAttributeValue("name"), child.getAttributeValue("value") });
			} else if ("validation".equals(tag)) {
				screen.getValidations().add(new String[] { child.getAttributeValue("test"), child.getAttributeValue("message") });
			} else if ("field".equals(tag)) {
				Field field = new Field(child.getAttributeValue("name"), child.getAttributeValue("label"),
						child.getAttributeValue("component"), "true".equals(child.getAttributeValue("required")),
						"true".equals(child.getAttributeValue("read-only")), child.getAttributeValue("default"));
				readParameters(child, field.getParameters(), field.getComponentName());
				screen.addField(field);
			} else if ("datagrid".equals(tag)) {
				screen.addField(parseDataGrid(screen, child));
			} else {
				throw new IllegalArgumentException("unknown element <" + tag + "> in screen " + screen.getID());
			}
		}
		return screen;
	}

	@SuppressWarnings("unchecked")
	private static XMLDataGrid parseDataGrid(Screen screen, Element element) {
		XMLDataGrid grid = new XMLDataGrid(screen, element.getAttributeValue("name"), element.getAttributeValue("label"),
				element.getAttributeValue("component"), element.getAttributeValue("enabled"), element.getAttributeValue("read-only"));
		grid.setFilterExpression(element.getAttributeValue("filter"));
		if (element.getAttributeValue("page-size") != null) {
			grid.setPageSize(Integer.valueOf(element.getAttributeValue("page-size")));
		}
		List<DataGridColumn> columns = new ArrayList<DataGridColumn>();
		for (Element column : (List<Element>) element.getChildren("column")) {
			BasicDataGridColumn gridColumn = new BasicDataGridColumn(column.getAttributeValue("name"),
					column.getAttributeValue("renderer"), column.getAttributeValue("renderer-args"), null);
			gridColumn.setLabel(column.getAttributeValue("label"));
			columns.add(gridColumn);
		}
		grid.setDataGridColumns(columns);
		for (Element action : (List<Element>) element.getChildren("action")) {
			grid.addGridAction(new XMLGridAction(action.getAttributeValue("id"), action.getAttributeValue("label"),
					action.getAttributeValue("onclick")));
		}
		final Element store = element.getChild("datastore");
		if (store != null) {
			AbstractNonCachingDataStore dataStore = new AbstractNonCachingDataStore() {
				@SuppressWarnings("unchecked")
				public List<Map<String, Object>> getData(UIContext uiContext) throws EvaluationException {
					return (List<Map<String, Object>>) new Expression(store.getAttributeValue("data")).evaluate(uiContext);
				}
			};
			dataStore.setScreen(screen);
			grid.setDataStore(dataStore);
		}
		readParameters(element, grid.getParameterExpressions(), grid.getComponentName());
		return grid;
	}

	@SuppressWarnings("unchecked")
	private static void readParameters(Element element, Map<String, String> parameters, String componentName) {
		for (Element param : (List<Element>) element.getChildren("param")) {
			parameters.put(param.getAttributeValue("name"), param.getAttributeValue("value"));
		}
		ComponentDefinition definition = componentName == null ? null : ComponentDefinition.get(componentName);
		if (definition != null) {
			for (String required : definition.getRequiredParameters()) {
				if (!parameters.containsKey(required)) {
					throw new IllegalArgumentException("component " + componentName + " of "
							+ element.getAttributeValue("name") + " needs the parameter " + required);
				}
			}
		}
	}
}
