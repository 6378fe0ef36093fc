/*
 * Expression function that empties the data store behind a named grid on the screen the UI context
 * is currently showing. It resolves the screen through the UI definition, then the grid by name,
 * then the grid's store, and calls clearData only when all three are found. The result is TRUE
 * when a store was cleared and FALSE otherwise.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionOwner;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.DataGrid;
import com.ralnoro.solutions.cpb.screendefs.DataStore;
import com.ralnoro.solutions.cpb.screendefs.Screen;

import org.apache.log4j.Logger;

/**
 * These annotations feed the function documentation: owner, description, a Boolean return, one
 * gridName argument and a usage example.
 */
@FunctionOwner("sasmgb")
@FunctionDescription("Clears the DataStore of the named DataGrid. Useful in the &lt;initialize&gt; block of a dialog screen.")
@FunctionReturnType("Boolean")
@FunctionArguments({ @FunctionArgument(name = "gridName", type = "String", description = "The name of the grid.") })
@FunctionExamples(@FunctionExample(description = "Sets a parameter to the value returned by the function.", code = "  <set name=\"TEMP.DATA_STORE_FLUSHED\" value=\"FlushGridDataStore('GRID_NAME')\" />\n"))
public class FlushGridDataStore extends Function {

  Logger LOGGER = Logger.getLogger(FlushGridDataStore.class);

  @Override
  public Object evaluate(Object[] args) throws EvaluationException {
    // Only the first argument is used; a null or empty argument array is an error, while extra
    // arguments are ignored.
    if (args == null || args.length == 0) {
      throw new EvaluationException("FlushGridDataStore requires 1 parameter, the DataGrid name");
    }
    // Non-string names are converted with toString, so the number 7 looks up a grid named "7".
    String gridName = args[0] instanceof String ? (String) args[0] : args[0].toString();
    if (LOGGER.isInfoEnabled()) {
      LOGGER.info(String.format("Flushing DataStore for DataGrid %s", gridName));
    }
    UIContext uiContext = getContext();
    // Only grids on the screen matching the context's current screen ID can be found.
    Screen screen = uiContext.getUIDefinition().getScreenByID(uiContext.getScreenID());
    DataGrid grid = screen.getDataGrid(gridName);
    if (grid != null) {
      DataStore store = grid.getDataStore();
      // A grid without a store falls through to FALSE without logging, unlike the missing-grid
      // case.
      if (store != null) {
        store.clearData();
        if (LOGGER.isInfoEnabled()) {
          LOGGER.info(String.format("Flushed DataStore for DataGrid %s", gridName));
        }
        return Boolean.TRUE;
      }
    } else {
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info(String.format("No DataGrid exists with name %s (uiContextId=%s, screenId=%s", gridName,
            uiContext.getUIContextId(), uiContext.getScreenID()));
      }
    }
    return Boolean.FALSE;
  }

  // Declares the single gridName argument.
  public int getArgumentCount() {
    return 1;
  }
}
