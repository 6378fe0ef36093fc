package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.cpb.runtime.AppUIDefinitionType;
import com.ralnoro.solutions.casemgmt.web.entitygrid.generic.GenericEntityGridComponent;
import com.ralnoro.solutions.casemgmt.web.entitygrid.generic.GenericEntityGridDataStore;
import com.ralnoro.solutions.casemgmt.web.util.WebUtil;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionOwner;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.messages.Messages;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.runtime.VariableDefinition;
import com.ralnoro.solutions.cpb.runtime.component.ScreenComponentRegistry;
import com.ralnoro.solutions.cpb.screendefs.DataGrid;
import com.ralnoro.solutions.cpb.screendefs.Screen;
import com.ralnoro.solutions.cpb.screendefs.UIDefinition;
import com.ralnoro.solutions.cpb.screendefs.xml.XMLDataGrid;
import com.ralnoro.solutions.cpb.web.runtime.DataGridRenderContext;
import com.ralnoro.solutions.cpb.web.runtime.DataGridRenderContextImpl;
import com.ralnoro.solutions.cpb.web.runtime.WebCPBRuntimeService;
import com.ralnoro.solutions.cpb.web.runtime.WebUIContext;
import com.ralnoro.solutions.cpb.web.services.WebCPBServiceLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMessages;

@FunctionOwner("asmith")
@FunctionDescription("This function will run all of the validation specified as part of a UI definition." +
		"It recursively cycles through all of the definition's sub-window validations.")
@FunctionExamples(@FunctionExample(description="This example is used by the sample rr-fincen-sar-01.xml UI definition.",
		code="<field name=\"TEMP.REPORT_VALIDATE\" type=\"component\" component-name=\"ButtonComponent\">\n" +
		"   <label>\n" +
		"      <message key=\"rr.validate.report.txt\"/>\n" +
		"   </label>\n" +
		"   <on-select>\n" +
		"      <call function=\"RunScreenValidation()\" if=\"!TEMP.IGNORE_REPORT_VALIDATE_BUTTON\"/>\n" +
		"      <set-value name=\"TEMP.IGNORE_REPORT_VALIDATE_BUTTON\" value=\"false\"/>\n" +
		"   </on-select>\n" +
		"</field>\n"))
public class RunScreenValidation extends Function {
	/**
	 * The list is cleared at the start of each evaluate call, so it holds state only within one
	 * call. A shared instance of this function is therefore not reentrant.
	 */
	ArrayList<String> checkedScreens = new ArrayList<String>();
	private static final Logger LOGGER = Logger.getLogger ( RunScreenValidation.class );

	public int getArgumentCount() {
		return 0;
	}

	@Override
	public Object evaluate(Object[] args) throws EvaluationException {
		ActionMessages errors = new ActionMessages();
		UIContext uiContext = getContext();
		this.checkedScreens.clear();
		// With no arguments the full recursive validation runs. With an argument the entry set is
		// scanned, but no validation runs and no errors are collected.
		if (args == null || args.length <= 0) {
			try {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("runScreenValidation - starting (uiContext: %s, uiDefinition: %s)",
							uiContext.getUIContextId(), uiContext.getUIDefinition().getFileName()));
				}
				runScreenValidation(uiContext, errors);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("runScreenValidation - finished (uiContext: %s, uiDefinition: %s)",
							uiContext.getUIContextId(), uiContext.getUIDefinition().getFileName()));
				}
			} catch (Exception e) {
				throw new EvaluationException(e);
			}
		}
		else {
			String gridName = (String) args[0];
			// This throws if gridName has no '.', because indexOf returns -1 and substring(0, -1)
			// fails.
			String tableName = gridName.substring(0, gridName.indexOf('.'));
			Collection<Map.Entry<String, Object>> entrySet = uiContext.getEntrySet();
			Object element;
			Iterator itr = entrySet.iterator();
			while(itr.hasNext()){
				element = itr.next();
				if(element.toString().contains(gridName)){
					break;
				}
			}
		}
		// All collected errors are published through the REQUEST value of the context. Errors are
		// only reported this way, and the method always returns null.
		if (errors.size() > 0){
			Messages messages = new Messages();
			Iterator itr = errors.get();
			while(itr.hasNext()){
				messages.addError(itr.next().toString());
			}
			WebUtil.setErrorMessages((HttpServletRequest) uiContext.getValue("REQUEST"), errors);

		}
		return null;
	}

	private void runScreenValidation(UIContext uiContext, ActionMessages errors) throws Exception {
		String screenId = uiContext.getScreenID();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("validate screen \"%s\" - starting", screenId));
		}
		// The screen's own validation runs before its grids, so parent errors come ahead of row
		// errors in the collection.
		uiContext.validate(screenId, errors);
		Screen screen = uiContext.getUIDefinition().getScreenByID(screenId);
		// The loop bound is inclusive, so getFieldByIndex is also called with this value. Only
		// XMLDataGrid results are used, so other results at any index are skipped.
		int screenFieldListSize = screen.getNextFieldIndex();
		
		// One render context is reused for every grid on this screen. It is reinitialised before
		// each grid's data is loaded.
		DataGridRenderContext dataGridRenderContext = new DataGridRenderContextImpl(null, uiContext, null, false);

		for (int screenFieldListIndex = 0; screenFieldListIndex <= screenFieldListSize; screenFieldListIndex++) 
		{
			Object element = screen.getFieldByIndex(screenFieldListIndex);
			if (element instanceof XMLDataGrid) 
			{
				XMLDataGrid realGrid = (XMLDataGrid) element;

				if (realGrid.getDataStore() instanceof GenericEntityGridDataStore) {
					GenericEntityGridDataStore dataStore = (GenericEntityGridDataStore)realGrid.getDataStore();
					Map<String, Object> params = realGrid.getParameters(uiContext);
					String dialogScreenId = (String) params.get("dialogScreenId");
					String gridName = realGrid.getName();
					String tableName = (String) params.get("tableName");

					initializeDataGridRenderContext(
							uiContext,
							screen,
							dataGridRenderContext,
							realGrid);
					
					((GenericEntityGridComponent)ScreenComponentRegistry.getComponent("GenericEntityGrid")).
					initializeDataStoreForScreenValidation(dataGridRenderContext);
					List<Map<String, Object>> data = dataStore.getData(uiContext);
					
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("validate table: " + tableName + ", grid: " + gridName + " - starting");
					}
					if (data != null && data.size() > 0) {
						for (int i = 0; i < data.size(); i++) {
							// When the grid has no tableName parameter, the table is taken from
							// the grid name before its first '.'. For example, REPORT.GRID gives
							// REPORT.
							WebUIContext rowContext = this.createUIContext(uiContext, i, dialogScreenId, tableName == null ? gridName.substring(0, gridName.indexOf('.')) : tableName, errors);
							
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("validate table: " + tableName + ", grid: " + gridName + " - row: " + (i + 1));
							}
							
							// Recursion depth follows the nesting of grids inside dialog screens.
							// A dialog that contains its own grid again would recurse without end.
							runScreenValidation(rowContext, errors);
						}
					}
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("validate table: " + tableName + ", grid: " + gridName + " - finished");
					}
				}
			}
		}
		
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("validate screen \"%s\" - finished", screenId));
		}
	}
	
	private void initializeDataGridRenderContext(
			UIContext uiContext,
			Screen screen,
			DataGridRenderContext dataGridRenderContext, 
			DataGrid grid)throws EvaluationException {
			dataGridRenderContext.setDataGrid(grid);
			dataGridRenderContext.setDataGridEnabled(grid.isEnabled(uiContext));
			dataGridRenderContext.setDataGridReadOnly(grid.isReadOnly(uiContext));
			// Initial data loading is forced, so getData returns rows even for grids that would
			// load lazily when rendered.
			dataGridRenderContext.setFieldParameters(null);
			dataGridRenderContext.setScreen(screen);
			dataGridRenderContext.setInitiallyLoadData(true);
	}
	
	/**
	 * Creates a UIContext for the specified table and row index.
	 * 
	 * @param parentUIContext The parent UIContext.
	 * @param rowIndex The row index of the detail row to create the UIContext for,
	 *  or -1 to create a "new row" UIContext.
	 * @param screenId The screen ID to show.
	 * @param tableName The name of the table whose row values are copied into the UIContext.
	 * @param errors Container for any validation errors.
	 * 
	 * @return An initialized UIContext.
	 * @throws Exception 
	 */
	private WebUIContext createUIContext(UIContext parentUIContext, int rowIndex, String screenId, String tableName, ActionMessages errors)
			throws Exception
	{
		WebCPBRuntimeService cpbRuntimeService = WebCPBServiceLocator.getCPBRuntimeService();

		// get the current request from the parent context
		HttpServletRequest request = (HttpServletRequest) parentUIContext.getValue("REQUEST");

		// build the UIDefinition type to be used
		UIDefinition uiDefinition = parentUIContext.getUIDefinition();
		AppUIDefinitionType uiDefType = (AppUIDefinitionType) cpbRuntimeService.getUIDefinitionType(uiDefinition.getType());
		// The type is cloned before setSingleRow, so the shared registered definition type is not
		// changed.
		AppUIDefinitionType clonedDefType = (AppUIDefinitionType) uiDefType.clone();
		clonedDefType.setSingleRow(true);
		
		// create the UIContext
		WebUIContext rowUIContext = cpbRuntimeService.createUIContext(uiDefinition, clonedDefType, request);

		// copy the values of the parent context to the new context
		copyUIContextValues(parentUIContext, rowUIContext);
		
		// copy the current row into the new context		
		copyTableRowValues(parentUIContext, rowUIContext, tableName, rowIndex);
		
		// initialize the UIContext
		rowUIContext.initialize(screenId, false, errors);
		
		// If the data set's at the "new row" then call setDefaultValues to set any
		// default values for the entity in the dialog UIContext.
		if (rowIndex == -1) {
			rowUIContext.setDefaultValues(screenId);
		}
		
		return rowUIContext;
	}

	/**
	 * Copies the values of the given table's fields for the specified row from the source UIContext to the target UIContext.
	 * The full source value of each field is also stored under its name prefixed with "PARENT.".
	 * 
	 * @param srcUIContext The source UIContext containing the values to copy.
	 * @param destUIContext The target UIContext, where the values are to be copied to.
	 * @param tableName The name of the table to have it's row copied from the source UIContext to 
	 * the target UIContext.
	 * @param rowIndex The index of the row to be the selected row in the target UIContext
	 */
	private static final void copyTableRowValues(UIContext srcUIContext, UIContext destUIContext, String tableName, int rowIndex) 
	{	
		for(VariableDefinition fieldDef: srcUIContext.getUIDefinitionType().getVariableDefinitions())
		{
			String fieldName = fieldDef.getQualifiedName();
			int separatorPos = fieldName.indexOf('.');
			if (separatorPos != -1)
			{
				String fieldTableName = fieldName.substring(0, separatorPos);
				
				// Only fields whose table part before the first '.' matches exactly are copied.
				// Fields with no '.' are never copied.
				if (tableName.equals(fieldTableName))
				{
					Object rawValue = srcUIContext.getValue(fieldName);
					Object value;
					// The full parent value, usually the whole column list, stays reachable under
					// the PARENT. prefix.
					destUIContext.setValue("PARENT." + fieldName, rawValue);
										
					// A negative index, a value that is not a list, or an index past the end each
					// give null rather than an error. For example, row 3 of a two-element list
					// gives null.
					if (rowIndex >= 0 && rawValue instanceof List<?>)
					{
						List<Object> valueList = (List<Object>) rawValue;
						if (rowIndex < valueList.size())
							value = valueList.get(rowIndex);
						else
							value = null;
					}
					else 
						value = null;
					
					destUIContext.setValue(fieldName, value);
				}
			}
		}
	}
	
	/**
	 * Copies the values of the source UIContext into the destination UIContext.
	 * 
	 * @param srcUIContext The source UIContext, which values will be copied.
	 * @param destUIContext The destination UIContext where the values are to be copied to.
	 */
	private static final void copyUIContextValues(UIContext srcUIContext, UIContext destUIContext)
	{
		for(Map.Entry<String, Object> entry : srcUIContext.getEntrySet()) {
			String key = entry.getKey();
			
			// Don't copy certain values into child UIContexts
			if (shouldNotCopyIntoChildUIContext(key)) {
				continue;
			}
			
			Object value = entry.getValue();
			
			if(value instanceof List<?>) 
			{
				List<Object> list = (List<Object>) value;
				// Each list is copied shallowly, so the child can change list membership without
				// touching the parent's list. The elements themselves are still shared.
				List<Object> listCopy = new ArrayList<Object>(list);
				value = listCopy;
			}
			destUIContext.setValue(key, value);
		}
	}

	/**
	 * @param key The key of the value to check.
	 * @return true if the specified value should NOT be copied into a child UIContext, or false if it should be copied
	 * into a child UIContext.
	 */
	private static final boolean shouldNotCopyIntoChildUIContext(String key)
	{
		// Keys that match here are left out of the child context entirely.
		if ("cpb_DATA_GRID_RENDERER_INSERTED_COLUMN_RENDERERS".equals(key)) {
			return true;
		}
		
		return false;
	}
}
