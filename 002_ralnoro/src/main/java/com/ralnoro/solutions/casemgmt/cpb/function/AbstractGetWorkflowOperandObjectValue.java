package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.cpb.util.UIContextUtil;
import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.FieldDefinition;
import com.ralnoro.solutions.casemgmt.i18n.AppProperties;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.service.WorkflowService;
import com.ralnoro.solutions.casemgmt.util.WorkflowHelper;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.workflow.framework.client.DataFormatException;
import com.ralnoro.workflow.framework.client.DataObject;
import com.ralnoro.workflow.framework.client.Task;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This is the base class that contains the common logic for DataObjectField extraction. The
 * subclasses will define context specific information like the Logger instance and error message.
 */
public abstract class AbstractGetWorkflowOperandObjectValue extends Function {

  /**
   * Get the Logger instance(class specific) to be used.
   * 
   * @return The Logger to use.
   */
  protected abstract Logger getLogger();

  /**
   * Get the message key for error information.
   * 
   * @return The message key to use.
   */
  protected abstract String getErrorKey();

  /**
   * Returns the first value found for the named DataObject, or null when the argument count is
   * wrong, there is no primary entity, or no task has it.
   */
  @Override
  public Object evaluate(Object[] args) {

    // This function only takes one arguments
    if ((args == null) || (args.length != 1)) {

      return null;
    }

    // Get the primary entity from UI Context so we can get the workflow
    // DataObjects from Tasks.
    BaseEntity entity = UIContextUtil.getPrimaryEntityFromUIContext(getContext());
    if (entity == null) {

      getLogger().error(AppProperties.getProperty(this.getErrorKey()));
      return null;
    }

    String operandLabelArg = args[0].toString();
    FieldDefinition fieldDef = null;

    try {

      // The argument is first treated as a field definition name; if it matches, that field's
      // DataObject name is used instead of the raw argument.
      fieldDef = entity.getFieldDefinitionMap().get(new FieldDefinition(operandLabelArg));
    } catch (Exception e) {

      // Failure here is expected for plain DataObject labels, so it is logged at info level only.
      getLogger().info(
          String.format("Could not create FieldDefinition named \"%s\", will use the argument as the DataObject label.",
              operandLabelArg));
    }

    String operandLabel = fieldDef != null ? WorkflowHelper.getDataObjectName(fieldDef) : operandLabelArg;

    Object object = null;
    WorkflowService workflowService = ServiceLocator.getWorkflowService();
    List<Task> taskList = workflowService.getWorkableTasks(entity);

    // Since this is linked to a workflow task, we need to try and reference the DataObject
    // from each task (if possible) but going in order from first to last. If no DataObject
    // value is found from a task, then we will lookup the value from the entity's root task.
    if (taskList != null) {

      // Stops at the first task that returns a non-null value, so earlier workable tasks take
      // priority.
      for (Iterator<Task> taskIterator = taskList.iterator(); taskIterator.hasNext() && object == null;) {

        object = getDataObjectValue(taskIterator.next(), operandLabel);
      }
    }

    if (object == null) {

      // The root task is consulted only after all workable tasks give null.
      object = getDataObjectValue(workflowService.getRootTask(entity), operandLabel);
    }

    return object;
  }

  public int getArgumentCount() {

    return 1;
  }

  /**
   * Utility method to log a message about an invalid type mismatch.
   * 
   * @param expectedType The expected type for which we were looking for.
   * @param actualType The actual type that was returned.
   */
  protected void logInvalidTypeError(String expectedType, Class<?> actualType) {

    getLogger().error("Object returned was of type '" + actualType + "'. Expected type was '" + expectedType + "'.");
  }

  /**
   * Get the data object value from a single Task or return null if not found in this Task.
   * 
   * @param task the Task to lookup a value from
   * @param dataObjectName The label of the DataObject to find
   * @return the value of the DataObject or null if not found
   */
  private Object getDataObjectValue(Task task, String dataObjectName) {

    if (task == null) {

      return null;
    }

    Collection<DataObject> dataObjects = task.getDataObjects().values();

    for (DataObject dataObject : dataObjects) {

      // Label matching is exact and case-sensitive; the first match wins.
      if (dataObject.getLabel().equals(dataObjectName)) {

        return getDataObjectValue(dataObject);
      }
    }

    return null;
  }

  /**
   * Get the data object value from a single dataObject.
   * 
   * @param dataObject the {@link DataObject} to lookup the value of
   * @return the value of the DataObject
   */
  private Object getDataObjectValue(DataObject dataObject) {

    Object objectValue = null;

    // Return the proper value based on the DataObject type.
    try {
      // A type not listed here yields null.
      switch (dataObject.getType()) {
      case TEXT:
        objectValue = dataObject.getText();
        break;
      case NUMBER:
        objectValue = dataObject.getNumber();
        break;
      case DATE:
        objectValue = dataObject.getDate();
        break;
      case ITEM_LIST:
        objectValue = dataObject.getItemList();
        break;
      case URL:
        objectValue = dataObject.getURL();
        break;
      case EMAIL:
        objectValue = dataObject.getEmail();
        break;
      case XML_OBJECT:
        objectValue = dataObject.getXMLValue();
        break;
      }
    } catch (DataFormatException dfe) {

      getLogger().error(
          String.format("Failed to format value \"%s\" as %s", dataObject.toString(), dataObject.getType().name()), dfe);
      // A value that cannot be formatted becomes "", which is not null, so the fallback lookup in
      // evaluate does not run.
      objectValue = "";
    }

    return objectValue;
  }
}
