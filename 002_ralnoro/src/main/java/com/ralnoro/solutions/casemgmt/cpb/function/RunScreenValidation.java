package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.cpb.runtime.AppUIDefinitionType;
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
import com.ralnoro.solutions.cpb.screendefs.Screen;
import com.ralnoro.solutions.cpb.screendefs.UIDefinition;
import com.ralnoro.solutions.cpb.screendefs.xml.XMLDataGrid;
import com.ralnoro.solutions.cpb.web.runtime.WebCPBRuntimeService;
import com.ralnoro.solutions.cpb.web.runtime.WebUIContext;
import com.ralnoro.solutions.cpb.web.services.WebCPBServiceLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMessages;

/**
 * <p>
 * This function will run all of the validation specified as part of a UI definition.  It recursively
 * cycles through all of the definition's sub-window validations.
 * </p>
 * <p>
 * <strong>Example:</strong>
 * </p>
 * <p>
 * This example is used by the sample rr-fincen-sar-01.xml UI definition.
 * <pre>
 * &lt;field name="TEMP.REPORT_VALIDATE" type="component" component-name="ButtonComponent"&gt;
 *    &lt;label&gt;
 *       &lt;message key="rr.validate.report.txt"/&gt;
 *    &lt;/label&gt;
 *    &lt;on-select&gt;
 *       &lt;call function="RunScreenValidation()" if="!TEMP.IGNORE_REPORT_VALIDATE_BUTTON"/&gt;
 *       &lt;set-value name="TEMP.IGNORE_REPORT_VALIDATE_BUTTON" value="false"/&gt;
 *    &lt;/on-select&gt;
 * &lt;/field&gt;
 * </pre>
 * </p>
 */
@FunctionOwner("sasrns")
@FunctionDescription("This function will run all of the validation specified as part of a UI definition."
                     + "It recursively cycles through all of the definition's sub-window validations.")
@FunctionExamples({
   @FunctionExample(
      description = "This example is used by the sample rr-fincen-sar-01.xml UI definition.",
      code = "<field name=\"TEMP.REPORT_VALIDATE\" type=\"component\" component-name=\"ButtonComponent\">\n"
             + "   <label>\n"
             + "      <message key=\"rr.validate.report.txt\"/>\n"
             + "   </label>\n"
             + "   <on-select>\n"
             + "      <call function=\"RunScreenValidation()\" if=\"!TEMP.IGNORE_REPORT_VALIDATE_BUTTON\"/>\n"
             + "      <set-value name=\"TEMP.IGNORE_REPORT_VALIDATE_BUTTON\" value=\"false\"/>\n"
             + "   </on-select>\n"
             + "</field>\n"
   )
})
public class RunScreenValidation extends Function {

    ArrayList<String> checkedScreens = new ArrayList<String>();

    @Override
    public Object evaluate(Object args[]) throws EvaluationException {
        ActionMessages errors = new ActionMessages();
        UIContext uiContext = getContext();
        // The list is cleared on each call because the function instance may be reused between
        // evaluations.
        checkedScreens.clear();
        // With an argument, only the context entries are scanned for the grid name and no
        // validation runs, so the errors stay empty and nothing is reported.
        if ( args != null && args.length > 0 ) {
        	Object element;
    		String gridName = (String)args[0];
    		// Throws if the argument holds no '.', since indexOf returns -1.
    		String tableName = gridName.substring(0, gridName.indexOf('.'));
    		Collection<Map.Entry<String,Object>> entrySet = uiContext.getEntrySet();
    		Iterator itr = entrySet.iterator();
    		while ( itr.hasNext()) {
    			element = itr.next();
    			if ( element.toString().contains(gridName) ) {
    				break;
    			}
    		}
        } else {
	        try {
	            runScreenValidation(uiContext, errors);
	        } catch (Exception e) {
	            throw new EvaluationException(e);
	        }
        }

        // Only the ActionMessages object reaches the request; the Messages built from it are not
        // passed on.
        if (errors.size() > 0) {
        	Messages messages = new Messages();
        	Iterator itr = errors.get();
        	while ( itr.hasNext() ) {
        		messages.addError(itr.next().toString());
        	}
        	// The REQUEST value must be an HttpServletRequest, or the cast fails.
        	WebUtil.setErrorMessages((HttpServletRequest)uiContext.getValue("REQUEST"), errors);
        }

        return null;
    }


    // Validates the current screen, then recurses into the dialog screen of every row of each
    // generic entity grid, collecting all errors into one list.
    private void runScreenValidation(UIContext uiContext, ActionMessages errors) throws Exception {
        String screenId = uiContext.getScreenID();
        uiContext.validate(screenId, errors);
        
        Screen screen = uiContext.getUIDefinition().getScreenByID(screenId);
        int screenFieldListSize = screen.getNextFieldIndex();
        // The loop runs up to and including getNextFieldIndex, so the last index may hold no
        // field; the instanceof check skips it.
        for (int index = 0; index <= screenFieldListSize; index++ ) {
        	Object element = screen.getFieldByIndex(index);
        	if (element instanceof XMLDataGrid) {
        		XMLDataGrid realGrid = (XMLDataGrid)element;
        		if (realGrid.getDataStore() instanceof GenericEntityGridDataStore) {
        			GenericEntityGridDataStore dataStore = (GenericEntityGridDataStore)realGrid.
        					getDataStore();
        			Map<String, Object> params = realGrid.getParameters(uiContext);
        			String dialogScreenId = (String) params.get("dialogScreenId");
        			String gridName = realGrid.getName();
        			String tableName = (String)params.get("tableName");
        			List<Map<String, Object>> data = dataStore.getData(uiContext);
        			if ( data != null && data.size() > 0 ) {
        				for ( int i = 0; i < data.size(); i++ ) {
        	        		// Without a tableName parameter, the table is taken from the grid name
        	        		// up to its first '.', so "CASE.GRID" gives "CASE".
        	        		WebUIContext rowContext = createUIContext(uiContext, i , dialogScreenId, 
        	        				tableName == null ? gridName.substring(0, gridName.indexOf('.')) : tableName, 
        	        				errors);
        	        		runScreenValidation(rowContext, errors);
        				}
        			}
        		}
        	}
        }
    }


    // Builds a single-row context for one grid row, so the dialog screen validates that row's
    // values as scalars.
    private WebUIContext createUIContext(UIContext parentUIContext, int rowIndex,
    		String screenId, String tableName, ActionMessages errors) throws Exception {

        WebCPBRuntimeService cpbRuntimeService = WebCPBServiceLocator.getCPBRuntimeService();

        HttpServletRequest request = (HttpServletRequest)parentUIContext.getValue("REQUEST");
        UIDefinition uiDefinition = parentUIContext.getUIDefinition();
        AppUIDefinitionType uiDefType =
            (AppUIDefinitionType) cpbRuntimeService.getUIDefinitionType(uiDefinition.getType());
        // The definition type is cloned before setSingleRow so that the shared type from the
        // runtime service keeps its own setting.
        AppUIDefinitionType clonedDefType = (AppUIDefinitionType)uiDefType.clone();
        clonedDefType.setSingleRow(true);
        WebUIContext rowUIContext =
            cpbRuntimeService.createUIContext(uiDefinition, clonedDefType, request);

        // Copying the whole context first lets the row values below overwrite the list-valued
        // table fields.
        copyUIContextValues(parentUIContext, rowUIContext);
        copyTableRowValues(parentUIContext, rowUIContext, tableName, rowIndex);

        //populate the uicontext with default values before valdiations are executed
        rowUIContext.initialize(screenId, false, errors);
        // A row index of -1 means a new row, which takes screen defaults instead of copied values.
        if (rowIndex == -1 ){
        	rowUIContext.setDefaultValues(screenId);
        }

        return rowUIContext;
    }

	// Each field of the table is copied whole under "PARENT.<name>", and its value at rowIndex
	// under its own name. For rowIndex 2 and a list [a, b, c], the field gets c.
	private static final void copyTableRowValues(UIContext srcUIContext, UIContext destUIContext, 
			String tableName, int rowIndex) {
		for (VariableDefinition fieldDef : srcUIContext.getUIDefinitionType().getVariableDefinitions()) {
			String fieldName = fieldDef.getQualifiedName();
			int separatorPos = fieldName.indexOf('.');
			// Unqualified names have no table prefix and are skipped.
			if ( separatorPos == -1 ) continue;
			String fieldTableName = fieldName.substring(0, separatorPos);
			if ( !tableName.equals(fieldTableName) ) continue;
			Object rawValue = srcUIContext.getValue(fieldName);
			destUIContext.setValue("PARENT." + fieldName, rawValue);
			if ( rowIndex >= 0 ) {
				if ( rawValue instanceof List ) {
		            List<Object> list = (List) rawValue;
		            if ( rowIndex < list.size() ) {
		            	Object value = list.get(rowIndex);
		            	destUIContext.setValue(fieldName, value);
		            	continue;
		            }
				}
			}
			// A negative index, a non-list value or an index past the list end all set the field
			// to null.
			destUIContext.setValue(fieldName, null);
		}
	}
	
    @SuppressWarnings("unchecked")
	private static final void copyUIContextValues(UIContext srcUIContext, UIContext destUIContext) {
        for (Map.Entry<String, Object> entry : srcUIContext.getEntrySet()){
            String key = entry.getKey();
            if (!shouldNotCopyIntoChildUIContext(key)){
                Object value = entry.getValue();
                // Lists are copied so changes in the child context do not alter the parent's
                // lists; the elements themselves are shared.
                if (value instanceof List) {
                    List<Object> list = (List)value;
                    List<Object> listCopy = new ArrayList<Object>(list);
                    value = listCopy;
                }
                destUIContext.setValue(key, value);
            }
        }
    }

    private static final boolean shouldNotCopyIntoChildUIContext(String key){
        // This is the only key kept out of child contexts.
        return ("cpb_DATA_GRID_RENDERER_INSERTED_COLUMN_RENDERERS".equals(key));
    }

	public int getArgumentCount() {
		return 0;
	}
}
