/*
 * Narrows the value that AbstractGetWorkflowOperandObjectValue finds for a workflow operand to a
 * Date. The base class does the lookup and asks this class for its logger and its error key. This
 * class then throws away, after logging, any value of another type.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;

import java.util.Date;

import org.apache.log4j.Logger;

@FunctionDescription("Returns the Date value of the named workflow data object (a field of the primary entity or a data object label) in the workable activities of the primary entity's workflow, else in the workflow itself; null when there is none or it is not a Date.")
@FunctionReturnType("Date")
@FunctionArguments({ @FunctionArgument(name = "label", type = "String", description = "The field name or the data object label.") })
@FunctionExamples(@FunctionExample(description = "Reads a value the workflow keeps.", code = "  <set name=\"TEMP.VALUE\" value=\"GetWorkflowOperandDateValue('CASE.X_REVIEW')\" />\n"))
public class GetWorkflowOperandDateValue extends AbstractGetWorkflowOperandObjectValue {

  private static final Logger LOGGER = Logger.getLogger(GetWorkflowOperandDateValue.class);

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  @Override
  protected String getErrorKey() {
    return "workflow.operand.noPrimaryEntity.txt";
  }

  @Override
  public Object evaluate(Object[] args) {
    Object value = super.evaluate(args);
    // A null from the base class passes through as is; a value of another class, e.g. a String, is
    // logged by logInvalidTypeError and replaced by null, so callers only ever get a Date or null.
    if (value != null && !(value instanceof Date)) {
      logInvalidTypeError("Date", value.getClass());
      return null;
    }
    return value;
  }
}
