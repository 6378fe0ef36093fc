/*
 * Renders a data grid backed by a GenericEntityGridDataStore, which the component creates or
 * re-initializes on each render and on each screen-validation pass. The component builds
 * per-render implicit grid actions and writes a script that registers a JSON-encoded component
 * model with a client-side module, then defers to the parent renderer. The grid's row data comes
 * from GetGridDataFromContext for the table prefix and is narrowed by equality filters, checked
 * against field metadata taken from the UI context. A static counter shared by every instance
 * gives each model its id, so calls must set up the store before the grid is validated or drawn.
 */
package com.ralnoro.solutions.casemgmt.web.entitygrid.generic;

import com.ralnoro.fsd.shared.json.JSONEncoder;
import com.ralnoro.fsd.shared.util.QueryString;
import com.ralnoro.fsd.shared.web.util.PageIncludes;
import com.ralnoro.solutions.casemgmt.cpb.component.AbstractECMGridComponent;
import com.ralnoro.solutions.casemgmt.cpb.function.GetGridDataFromContext;
import com.ralnoro.solutions.casemgmt.cpb.util.DefaultEntityField;
import com.ralnoro.solutions.casemgmt.domain.FieldDefinition;
import com.ralnoro.solutions.casemgmt.web.menu.PopupMenuCellRenderer;
import com.ralnoro.solutions.cpb.docs.ComponentDescription;
import com.ralnoro.solutions.cpb.docs.ComponentExample;
import com.ralnoro.solutions.cpb.docs.ComponentExamples;
import com.ralnoro.solutions.cpb.docs.ComponentOwner;
import com.ralnoro.solutions.cpb.docs.ComponentParameter;
import com.ralnoro.solutions.cpb.docs.ComponentParameters;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.DataGrid;
import com.ralnoro.solutions.cpb.screendefs.DataStore;
import com.ralnoro.solutions.cpb.screendefs.GridAction;
import com.ralnoro.solutions.cpb.web.runtime.DataGridRenderContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

import org.apache.log4j.Logger;

/**
 * This component is used to show a user-defined table.  If the field is not read-only, then the user-defined table can be edited.
 *
 */
@ComponentOwner("jsmith")
@ComponentDescription("The GenericEntityGrid component is applicable to cases, incidents, parties, e-files, and reports. " +
		"It is used to show a user-defined table. If the field is not read-only, the user-defined table can be edited." +
		"<br><br>" +
		"DataGrids representing this component should not have a &lt;datastore&gt; element defined. " +
		"This component sets up an implicit DataStore for the DataGrid and initializes the DataStore's values, including an id, which set to '_SAS.STORE.' prepended to the DataGrid's name attribute; " +
		"for example,<br><br>   <pre>_SAS.STORE.<em>GRID-NAME-ATTRIBUTE</em></pre>" +
		"This DataStore's id can be used to trigger a refresh of the DataStore the same as the DataGrid or any other DataStore as defined in the xml.")
@ComponentParameters(
	{
		@ComponentParameter(name="objectName", type="Boolean", required=true,
			description="The value of this parameter should be an expression that evaluates to CASE, INCIDENT, PARTY, EFILE, or RR. " +
				"If the user-defined table is being used for a case screen, then " +
				"CASE should be used. If the user-defined table is being used for an incident screen, then INCIDENT should be used, etc." +
				"<br/><br/>" +
				"Note: If this parameter is not set, then the " +
				" submit button is not enabled."),
		@ComponentParameter(name="tableName", type="String", required=true,
			description="The name of the user-defined table (for example, X_ACCOUNT)."),
		@ComponentParameter(name="dialogScreenId", type="String",
			description="The unique identifier of the screen element within the user interface definition that will be used to edit rows of this table."),
		@ComponentParameter(name="dialogWidth", type="Integer",
			description="The width of the dialog box that will be shown when the user is editing or adding a row."),
		@ComponentParameter(name="dialogHeight", type="Integer",
			description="The height of the dialog box that will be shown when the user is editing or adding a row."),
		@ComponentParameter(name="rowTypeDescription", type="String",
			description="The value of this parameter is used to provide labels for various user interface elements related to the table. For example, if the row type description " +
				"is <b>Account</b>, then the user is presented with a button labeled <b>Add Account</b>. Similarly, the menu item for removing a row has the label <b>Remove Account</b>. " +
				" The defaultValue for this parameter is 'Row'."),
		@ComponentParameter(name="headerTitlePrefix", type="String",
			description="If a header title prefix is provided, then header label properties are retrieved using the following key: field.<TABLE_NAME>.<FIELD_NAME>.header.txt.<br/><br/>" +
				"If no header title prefix is provided, then header label properties are retrieved using the following key: field.<TABLE_NAME>.<FIELD_ NAME>.header.txt.<br/><br/>" +
				"The property key is always lowercase. <br /><br /><b>TODO:</b> Evaluate if this is needed."),
		@ComponentParameter(name="filter", type="String",
			description="This parameter is used to define a filter that causes only a subset of the user-defined table rows to be shown. The value of the filter parameter should be an expression " +
				"that evaluates to a string in the following format: &lt;FIELD_NAME&gt;=&lt;VALUE&gt;<br/><br/> The FIELD_NAME must match a column in the user-defined table.<br/><br/>" +
				"If the field that corresponds to the given field name is a string, then the filter should be similar to the following: SOME_FIELD = Some string.<br/><br/>" +
				"If the field that corresponds to the given field name is numeric, then the filter should be similar to the following: SOME_FIELD = 1000.<br/><br/>" +
				"If the field that corresponds to the given field name is Boolean, then the filter should be similar to the following: SOME_FIELD = true or SOME_FIELD = false."),
		@ComponentParameter(name="maxRows", type="Integer",
			description="Number of rows allowed to be added to the table."),
		@ComponentParameter(name="canAdd", type="boolean",
			description="If the user can add rows to the table.  If used on a viewer screen then this value should always be false."),
		@ComponentParameter(name="canEdit", type="boolean",
			description="If the user can edit rows to the table.  If used on a viewer screen then this value should always be false."),
		@ComponentParameter(name="canDelete", type="boolean",
			description="If the user can delete rows to the table.  If used on a viewer screen then this value should always be false.")


	}
)
@ComponentExamples(
		{
			@ComponentExample(
				description="The following example shows a basic table of accounts:",
				xml="<datagrid name=\"X_ACCOUNT.GRID\" component-name=\"GenericEntityGrid\"> \n" +
					"   <label><message key=\"case.sar.account.info.section.txt\" /></label> \n" +
					"\n" +
					"   <datagrid-column name=\"X_ACCOUNT.X_ACCOUNT_ID\"> \n" +
					"      <label><message key=\"field.x_account.x_account_id.header.txt\" /></label> \n" +
					"   </datagrid-column> \n" +
					"\n" +
					"   <param name=\"objectName\" value=\"'RR'\" /> \n" +
					"   <param name=\"tableName\" value=\"'X_ACCOUNT'\"/> \n" +
					"   <param name=\"dialogScreenId\" value=\"'account'\"/> \n" +
					"   <param name=\"maxRows\" value=\"'5994'\" /> \n" +
					"   <param name=\"rowTypeDescription\" value=\"GetProperty('rowTypeDescription.account.txt')\" /> \n" +
					"</datagrid>"),
			@ComponentExample(
				description="The following example shows a filtered table that contains relationships for a suspect:",
				xml="<datagrid name=\"TEMP.SUSPECT_RELATIONSHIP.GRID\" component-name=\"GenericEntityGrid\"> \n" +
					"   <label><message key=\"case.sar.suspect.info.section.txt\" /></label> \n" +
					"\n" +
					"   <validation test=\"isRequiredGenericEntityTableNotEmpty(X_SUSPECT.X_SUSPECT_RK, 'X_SUSPECT_RELATION.X_SUSPECT_RK')\"> \n" +
					"      <errmsg> \n" +
					"         <message key=\"field.x_suspect_relation.x_suspect_rk.required.txt\" /> \n" +
					"      </errmsg> \n" +
					"   </validation> \n" +
					"\n" +
					"   <!-- fields/columns that will be shown in table --> \n" +
					"   <datagrid-column name=\"X_SUSPECT_RELATION.X_SUSPECT_RELATION_CD\"> \n" +
					"      <label><message key=\"field.x_suspent_relation.x_suspect_relation_cd.header.txt\" /></label> \n" +
					"   </datagrid-column> \n" +
					"\n" +
					"   <datagrid-column name=\"X_SUSPECT_RELATION.X_SUSPECT_RELATION_OTHER_TXT\"> \n" +
					"      <label><message key=\"field.x_suspent_relation.x_suspect_relation_other_txt.header.txt\" /></label> \n" +
					"   </datagrid-column> \n" +
					"\n" +
					"   <param name=\"objectName\" value=\"'RR'\" /> \n" +
					"   <param name=\"tableName\" value=\"'X_SUSPECT_RELATION'\" /> \n" +
					"   <param name=\"dialogScreenId\" value=\"'suspectRelationship'\" /> \n" +
					"   <param name=\"filter\" value=\"'X_SUSPECT_RK=' + X_SUSPECT.X_SUSPECT_RK\" /> \n" +
					"\n" +
					"   <!-- The description of the entity that a row represents (e.g. \"Suspect\") (optional) --> \n" +
					"   <param name=\"rowTypeDescription\" value=\"GetProperty('rowTypeDescription.relationship.to.financial.institution.txt')\" /> \n" +
					"\n" +
					"   <!-- The dimensions of the popup dialog used to edit/view row (optional) --> \n" +
					"   <param name=\"dialogWidth\" value=\"600\" /> \n" +
					"   <param name=\"dialogHeight\" value=\"500\" /> \n" +
					"\n" +
					"   <param name=\"maxRows\" value=\"'4'\" /> \n" +
					"\n" +
					"</datagrid>")
		}
)
public class GenericEntityGridComponent extends AbstractECMGridComponent{
	// Used only by buildGridData, to trace each parsed filter at debug level and to report a
	// missing field map or a failed evaluation.
	private final static Logger LOGGER = Logger.getLogger(GenericEntityGridComponent.class);
	// Shared by all instances and both entry points; each call to render or
	// initializeDataStoreForScreenValidation takes the next value, so a validation pass and a
	// later render of the same grid get different ids.
	private static int nextUniqueId = 1;
	
	// Passed to the parent constructor as the component's name.
	public static final String COMPONENT_NAME = "GenericEntityGrid";
	// Used as the query parameter key for the component id in buildGridActions.
	public static final String COMPONENT_ID = "GenericEntityGridComponentID";
	
	// The second argument is handed to the parent together with the name; its meaning is defined
	// by AbstractECMGridComponent.
	public GenericEntityGridComponent() {
		super(COMPONENT_NAME, "sas-ecm/components/GenericEntityGrid");
	}
	
	// Installs a store built from the grid alone, so when render later runs it finds a non-null
	// store and calls initialize on it instead of creating a new one.
	public void initializeDataGrid(DataGrid grid) {
		grid.setDataStore(new GenericEntityGridDataStore(grid));
	}

	// Adds the scripts and the please-wait property that the client side needs, and lets
	// PopupMenuCellRenderer add its own includes, on top of whatever the parent includes.
	@Override
	public void init(HttpServletRequest request) {
		super.init(request);
		PageIncludes pageIncludes = PageIncludes.getPageIncludes(request);
		pageIncludes.includeJavaScript("/components/util/SaveChangesConfirmation.js");
		pageIncludes.includeJavaScript("/dwr/interface/GenericEntityGridComponentService.js");
		pageIncludes.includeJavaScript("/ext/cpbcore/browser/Event.js");
		pageIncludes.includeJavaScript("/ext/cpbcore/browser/BrowserUtil.js");
		pageIncludes.includeJavaScript("/ext/cpbcore/bgoverlay/BackgroundOverlay.js");
		pageIncludes.includeJavaScript("/ext/cpbcore/pleasewait/PleaseWait.js");
		pageIncludes.includeProperty("pleaseWait.txt");
		PopupMenuCellRenderer.addPageIncludes(request);
	}
	
	// Sets up the store, selection key and actions on the grid, writes the client registration
	// script, and only then calls the parent renderer, so the grid is drawn with everything
	// already in place.
	@Override
	public void render(DataGridRenderContext renderContext) throws IOException, ServletException, EvaluationException {
		// The first call in the JVM yields genericEntityGridComponent1, the next
		// genericEntityGridComponent2, and so on; the model carries this id to the client and into
		// the actions.
		final String componentID = "genericEntityGridComponent" + (nextUniqueId++);
		final UIContext uiContext = renderContext.getUIContext();
		final JspWriter out = renderContext.getOut();
		final HttpServletRequest request = renderContext.getRequest();
		final DataGrid grid = renderContext.getDataGrid();
		final GenericEntityGridComponentModel compModel = new GenericEntityGridComponentModel(componentID, renderContext);
		
		// An existing store is cast to GenericEntityGridDataStore, so a grid configured with any
		// other DataStore type fails here with a ClassCastException.
		DataStore store = grid.getDataStore();
		if (store == null) {
			store = new GenericEntityGridDataStore(grid, compModel, request, uiContext, compModel.isReadOnly());
			grid.setDataStore(store);
		} else {
			((GenericEntityGridDataStore)store).initialize(compModel, request, uiContext, compModel.isReadOnly());
		}
		
		// Grid selection is keyed on each row's rowIndex value rather than on a table column.
		grid.setSelectedKeyField("rowIndex");
		// Actions are rebuilt on every render from the current model, so changes to read-only
		// state or the canAdd/canEdit/canDelete flags take effect each time.
		grid.setImplicitGridActions(buildGridActions(grid, compModel, uiContext, request), uiContext);
		
		// Runs before the parent render so any column names it adds are present when the grid is
		// drawn.
		possiblyAddFriendlyColumnNames(grid, uiContext);
		
		// register the component model with the client-side GenericEntityGridComponent
		out.write("<script type='text/javascript'>");
		// The registration is written before the parent render, so this script precedes the grid
		// markup in the output; it loads the client module asynchronously and passes it the
		// encoded model.
		out.println("require(['sas-ecm/entitygrid/generic/GenericEntityGridComponent'], function(GenericEntityGridComponent) {");
		out.write("GenericEntityGridComponent.register(");
		// The whole model, including its generated id, is serialized into the page as the argument
		// to register.
		JSONEncoder.encode(compModel, out);
		out.write(");");
		out.write("});");
		out.write("</script>");
		
		super.render(renderContext);
	}
	
	/**
	 * In order for datastore for screen validation to function, 
	 * the datastore must be initialized, including its id, prior
	 * to running the screen validation for the given component.
	 * 
	 */
	public void initializeDataStoreForScreenValidation(DataGridRenderContext renderContext) throws EvaluationException {
		// Mirrors the store setup in render without writing anything, so validation rules that
		// read the store see it initialized with a model; this consumes its own id from the shared
		// counter.
		final String componentID = "genericEntityGridComponent" + (nextUniqueId++);
		final UIContext uiContext = renderContext.getUIContext();
		final HttpServletRequest request = renderContext.getRequest();
		final DataGrid grid = renderContext.getDataGrid();
		final GenericEntityGridComponentModel compModel = new GenericEntityGridComponentModel(componentID, renderContext);
		
		DataStore store = grid.getDataStore();
		if (store == null) {
			store = new GenericEntityGridDataStore(grid, compModel, request, uiContext, compModel.isReadOnly());
			grid.setDataStore(store);
		} else {
			((GenericEntityGridDataStore)store).initialize(compModel, request, uiContext, compModel.isReadOnly());
		}
	}
	
	
	// Returns actions in the fixed order ADD, DELETE, EDIT, VIEW, each present only when its flag
	// allows, with VIEW always last; in print mode the list is empty and no action is created.
	public static List<GridAction> buildGridActions(DataGrid grid, GenericEntityGridComponentModel componentModel, UIContext uiContext, HttpServletRequest request) {
		final List<GridAction> actions = new ArrayList<GridAction>();
	
		// if printmode return empty action list
		if (componentModel.isPrintMode())
			return actions;
		
		// This query string is built but not passed to any action.
		final QueryString query = new QueryString();
		query.setParameter(COMPONENT_ID, componentModel.getComponentID());
		query.setParameter("viewRowButtonLabel", componentModel.getViewRowButtonLabel());
		query.setParameter("editRowButtonLabel", componentModel.getEditRowButtonLabel());
		query.setParameter("deleteRowButtonLabel", componentModel.getDeleteRowButtonLabel());
		query.setParameter("readOnly", Boolean.toString(componentModel.isReadOnly()));
		
		// set if read-only
		// if read-only then only "View" is allowed
		boolean readOnly = componentModel.isReadOnly();
		
		// add grid action to add if enabled
		if (componentModel.getCanAdd()) {
			actions.add(new GenericEntityGridAction(grid, componentModel, GenericEntityGridAction.GenericEntityGridActionType.ADD, request, uiContext, readOnly));
		}
	    
		// add grid action to delete if enabled
		if (componentModel.getCanDelete()) {
			actions.add(new GenericEntityGridAction(grid, componentModel, GenericEntityGridAction.GenericEntityGridActionType.DELETE, request, uiContext, readOnly));
		}
		
		// add grid action to edit if enabled
		if (componentModel.getCanEdit()) {
			actions.add(new GenericEntityGridAction(grid, componentModel, GenericEntityGridAction.GenericEntityGridActionType.EDIT, request, uiContext, readOnly));
		}
		
		// always add grid action to view
		actions.add(new GenericEntityGridAction(grid, componentModel, GenericEntityGridAction.GenericEntityGridActionType.VIEW, request, uiContext, false));
		// will always want the view grid action to be enabled,
		// this action will provide a read-only view of the data
		// and will not allow state or database changes

		return actions;
	}

	// Fetches the rows stored under the table prefix, for example "X_ACCOUNT.", then applies each
	// filter in turn; rows must pass every filter, so several filters act as a logical AND.
	// Returns the unfiltered list when there is no filter list, null when no field map is found,
	// and wraps an EvaluationException in a RuntimeException.
	public static List<Map<String, Object>> buildGridData(GenericEntityGridComponentModel componentModel, UIContext uiContext) {
		try {
			String objectName = componentModel.getObjectName();
			String tableName = componentModel.getTableName();
			// The evaluated result is cast unchecked to a list of row maps; its keys are full
			// column names with the table prefix.
			List<Map<String, Object>> data = (List<Map<String, Object>>) new GetGridDataFromContext().evaluate(tableName+".");
			List<String> filterList = componentModel.getFilterList();
			if (filterList == null)
				return data;

			// Filters are parsed against this map, so the field metadata must be resolved before
			// any filter string is used.
			Map<FieldDefinition,FieldDefinition> entityFieldMap = getFieldDefinitionMap(objectName, tableName, componentModel.getGridColumnList(), uiContext);
			if (entityFieldMap != null){
				for (String filterStr: filterList){
					GenericEntityGridFilter filter = GenericEntityGridFilter.createFilter(filterStr, tableName, entityFieldMap);
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("filter == " + filter);
					}
					Iterator<Map<String, Object>> it = data.iterator();
					while (it.hasNext()) {
						Map<String, Object> row = it.next();
						// The row key is the table name plus the filter's field; for tableName
						// X_SUSPECT_RELATION and field X_SUSPECT_RK it reads
						// "X_SUSPECT_RELATION.X_SUSPECT_RK".
						Object value = row.get(tableName+"."+filter.getFieldName());
						Object filterValue = filter.getFilterValue();
						// A null filter value keeps every row; otherwise a row stays only if
						// equals holds, so a row with a null value, or a value of a different Java
						// type than the filter value, is removed.
						if ((filterValue != null) && !filterValue.equals(value))
							it.remove();
					}
				}
				// Filtering removes rows through the iterator, so the list returned by
				// GetGridDataFromContext must support removal, and the filtered list is that same
				// object.
				return data;
			} else {
				LOGGER.error("Invalid entity: "+objectName);
				// Callers get null rather than an empty list when the object's field map is absent
				// from the context.
				return null;
			}
		} catch (EvaluationException e) {
			LOGGER.error("", e);
			throw new RuntimeException(e);
		}
	}

	private static Map<FieldDefinition,FieldDefinition> getFieldDefinitionMap(String objectName, String tableName, List<String> gridColumnList, UIContext uiContext){
		// This first allocation is always replaced by one of the two branches below.
		Map<FieldDefinition,FieldDefinition> map = new HashMap<FieldDefinition,FieldDefinition>();
		
		// TODO what about RR? what should FIELD_DEFINITION_MAP be?
		// if this is a generic table, then fields won't be in context
		if ("GENERIC".equalsIgnoreCase(objectName)) {
			map = new HashMap<FieldDefinition,FieldDefinition>();
			
			// add fields that appear in grid column list
			for (String column : gridColumnList) {
				// Keys are built from the grid's column names, and each maps to null, so only the
				// keys carry field information in this branch.
				FieldDefinition key = new FieldDefinition(column);
				// TODO need to have a way in the table metadata to define this
				map.put(key, null);
			}
		} else {
			// fields exist in context, get metadata for table
			map = (Map<FieldDefinition,FieldDefinition>) uiContext.getValue(objectName + '.'+ DefaultEntityField.ENTITY_FIELD_DEFINITION_MAP);
		}
		
		return map;
	}



}
