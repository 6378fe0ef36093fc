/*
 * Supplies the rows of a workflow task grid, rebuilt on every getData call from the three task
 * lists held by the grid model. Rows come in a fixed order: the user's own current tasks, then
 * tasks current for others, then completed tasks. Each row is a map keyed by grid column. Its
 * status cell is itself a map whose "type" tells the renderer to show a plain label ("string"), a
 * drop-down of transitions ("array") or an error message ("error"). For the user's own tasks that
 * have transitions, the selection is also recorded in the process status map through
 * WorkflowUIService.
 */
package com.ralnoro.solutions.casemgmt.cpb.component.workflow;

import com.ralnoro.solutions.casemgmt.i18n.AppProperties;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.util.WorkflowHelper;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.DataGrid;
import com.ralnoro.solutions.cpb.web.datagrid.store.AbstractNonCachingDataStore;
import com.ralnoro.solutions.cpb.web.runtime.DataGridRenderContext;
import com.ralnoro.solutions.cpb.web.runtime.component.WebGridComponent;
import com.ralnoro.workflow.framework.client.Task;
import com.ralnoro.workflow.framework.client.Transition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class WorkflowGridDataStore extends AbstractNonCachingDataStore {

  private static final Logger LOGGER = Logger.getLogger(WorkflowGridDataStore.class);

  private static final String OTHER_ASSIGNED_TASK_MESSAGE_KEY = "workflow.task.assigned.to.another.txt";

  /**
   * Key under which this store is kept in the UI context.
   */
  public static final String STORE_KEY = "WorkflowGrid_store";

  private DataGrid grid;

  /**
   * Source of the three task lists read by getData; any of them may be null, and that group then
   * adds no rows.
   */
  private WorkflowGridComponent.WorkflowGridModel gridModel;

  /**
   * Decides between editable and read-only output, and supplies the UI context id embedded in the
   * drop-down's onchange script.
   */
  private DataGridRenderContext renderContext;

  /**
   * Constructor
   * 
   * @param context the data grid render context
   * @param model the model
   * @throws EvaluationException when it cannot evaluate value
   */
  public WorkflowGridDataStore(DataGridRenderContext context, WorkflowGridComponent.WorkflowGridModel model)
      throws EvaluationException {
    super();
    this.grid = context.getDataGrid();
    this.renderContext = context;
    setScreen(context.getScreen());
    // The store's ID is derived from the grid through WebGridComponent's implicit data store ID.
    setID(WebGridComponent.getImplicitDataStoreID(grid));
    this.gridModel = model;
    // Registers this store under STORE_KEY so code holding the same UI context can reach it.
    context.getUIContext().setValue(STORE_KEY, this);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<Map<String, Object>> getData(UIContext uiContext) throws EvaluationException {

    List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

    if (gridModel.myCurrentTasks != null) {
      for (Task task : gridModel.myCurrentTasks) {
        Map<String, Transition> transitions = task.getTransitions();
        // A task with no transitions gets an empty label and, unlike the other two branches,
        // leaves the process status map untouched.
        if (transitions == null || transitions.isEmpty()) {
          addRowData(rows, task, null, "", labelAsMap(""));
        } else if (renderContext.isPrintMode() || renderContext.isDataGridReadOnly()) {
          // In print mode or on a read-only grid no drop-down is offered; the selected
          // transition's local name is shown instead, or an empty label when none is selected.
          Transition transition = ServiceLocator.getWorkflowService().getSelectedTransition(task);
          String label = transition == null ? "" : WorkflowHelper.getLocalName(transition);
          addRowData(rows, task, null, "", labelAsMap(label));
          WorkflowUIService.updateProcessStatusMap(uiContext, task.getId(), label, 0L);
        } else {
          // Editable case: the cell becomes a drop-down, and the status map receives the selected
          // transition's getLabel() value rather than its local name, or "" when nothing is
          // selected.
          addRowData(rows, task, null, "", transitionsAsMap(task));
          Transition selected = ServiceLocator.getWorkflowService().getSelectedTransition(task);
          WorkflowUIService.updateProcessStatusMap(uiContext, task.getId(), selected == null ? "" : selected.getLabel(),
              0L);
        }
      }
    }
    if (gridModel.otherCurrentTasks != null) {
      for (Task task : gridModel.otherCurrentTasks) {
        // Tasks current for someone else are never editable here; every such row shows the same
        // message, resolved in the current user's locale.
        addRowData(rows, task, null, "", labelAsMap(AppProperties.getMessage(OTHER_ASSIGNED_TASK_MESSAGE_KEY,
            ServiceLocator.getLocaleResolver().getUserLocale())));
      }
    }
    if (gridModel.completedTasks != null) {
      for (Task task : gridModel.completedTasks) {
        Transition transition = ServiceLocator.getWorkflowService().getSelectedTransition(task);
        String label = transition == null ? "" : WorkflowHelper.getLocalName(transition);
        // Only completed rows carry an end date and a completed-by user; the other groups pass
        // null and "".
        addRowData(rows, task, task.getEndDate(), WorkflowHelper.getCompletedBy(task), labelAsMap(label));
      }
    }
    return rows;
  }

  private Map<String, Object> labelAsMap(String label) {
    try {
      Map<String, Object> labelMap = new HashMap<String, Object>();
      labelMap.put("type", "string");
      labelMap.put("label", label);
      return labelMap;
    } catch (Exception e) {
      // Any failure is logged and turned into an error cell, so the row is still added instead of
      // getData failing.
      LOGGER.error("", e);
      return exceptionAsMap(e);
    }
  }

  private Map<String, Object> transitionsAsMap(Task task) {
    Map<String, Object> returnMap = new HashMap<String, Object>();
    try {
      String uiContextID = renderContext.getUIContext().getUIContextId();
      // Example: UI context id u1 and task id 42 give
      // WorkflowCommon.updateWorkflowActivityStatus('u1', '42', this.get('value')) and the cell id
      // activity_42.
      String onchange = "WorkflowCommon.updateWorkflowActivityStatus('" + uiContextID + "', '" + task.getId()
          + "', this.get('value'))";
      returnMap.put("type", "array");
      returnMap.put("id", "activity_" + task.getId());
      returnMap.put("uiContextID", uiContextID);
      returnMap.put("onchange", onchange);
      List<Map<String, Object>> transitionList = new ArrayList<Map<String, Object>>();
      Map<String, Object> transitionMap = new HashMap<String, Object>();
      // The placeholder option has value "", so choosing it sends an empty selection.
      transitionMap.put("label", AppProperties.getProperty("cpb.application.noDefaultDropDownSelection.txt"));
      transitionMap.put("value", "");
      transitionList.add(transitionMap);
      Transition selected = ServiceLocator.getWorkflowService().getSelectedTransition(task);
      for (Map.Entry<String, Transition> entry : task.getTransitions().entrySet()) {
        transitionMap = new HashMap<String, Object>();
        Transition current = entry.getValue();
        String text = WorkflowHelper.getLocalName(current);
        // Transitions whose "hidden" attribute is "true" in any letter case are left out, even the
        // selected one, so no option is then marked selected.
        if (!"true".equalsIgnoreCase(current.getAttribute("hidden"))) {
          transitionMap.put("label", text);
          transitionMap.put("value", text);
          if (current.equals(selected)) {
            transitionMap.put("selected", true);
          }
          transitionList.add(transitionMap);
        }
      }
      // Each option's value equals its label text, so the list ends up ordered by local name;
      // compareTo is case-sensitive, so "Zeta" sorts before "approve".
      Collections.sort(transitionList, new Comparator<Map<String, Object>>() {
        public int compare(Map<String, Object> o1, Map<String, Object> o2) {
          // The options are sorted by value, so the empty "no selection" entry comes first.
          String value1 = o1.get("value").toString();
          String value2 = o2.get("value").toString();
          return value1.compareTo(value2);
        }
      });
      returnMap.put("options", transitionList);
    } catch (Exception e) {
      LOGGER.error("", e);
      return exceptionAsMap(e);
    }
    return returnMap;
  }

  private Map<String, Object> exceptionAsMap(Exception e) {
    Map<String, Object> exceptionMap = new HashMap<String, Object>();
    exceptionMap.put("type", "error");
    // The message is null when the exception carries none.
    exceptionMap.put("message", e.getMessage());
    return exceptionMap;
  }

  /**
   * Keys are the grid's column names; the last argument is one of the cell maps built by
   * labelAsMap, transitionsAsMap or exceptionAsMap.
   */
  private void addRowData(List<Map<String, Object>> rows, Task task, Date completedDate, String completedUser,
      Object transitions) {
    Map<String, Object> rowData = new HashMap<String, Object>();
    rowData.put("WorkflowGrid.activity", WorkflowHelper.getLocalName(task));
    rowData.put("WorkflowGrid.completed_date", completedDate);
    rowData.put("WorkflowGrid.completed_user_id", completedUser);
    rowData.put("WorkflowGrid.status_cd", transitions);
    rows.add(rowData);
  }

}
