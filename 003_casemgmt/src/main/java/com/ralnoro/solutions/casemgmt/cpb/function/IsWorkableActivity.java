/*
 * Expression function that answers whether the named activity is among the tasks the workflow
 * service lists as workable for the screen's primary entity. The entity is found in two steps: the
 * context value PRIMARY_ENTITY_NAME gives a prefix, and the value under that prefix plus ".ENTITY"
 * is the entity. Tasks are matched by the local name WorkflowHelper derives from each one. With no
 * entity or no matching task, the answer is false.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.util.WorkflowHelper;
import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.workflow.framework.client.Task;

import org.apache.log4j.Logger;

@FunctionDescription("Tells whether the signed-in user may work the named activity of the primary entity's workflow now (it is started and assigned to nobody or to the user).")
@FunctionReturnType("Boolean")
@FunctionArguments({ @FunctionArgument(name = "activityName", type = "String", description = "The name of the workflow activity.") })
@FunctionExamples(@FunctionExample(description = "Lets the user edit the decision only in the activity that takes it.", code = "  <set name=\"TEMP.CAN_DECIDE\" value=\"IsWorkableActivity('Decide')\" />\n"))
public class IsWorkableActivity extends Function {
	private static final Logger LOGGER = Logger.getLogger(IsWorkableActivity.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("IsWorkableActivity requires 1 parameter, the name of the workflow activity");
		}
		UIContext context = getContext();
		// The cast requires the value under NAME.ENTITY to be a BaseEntity or null. For example, a
		// PRIMARY_ENTITY_NAME of CASE reads CASE.ENTITY, and a missing name makes the key the text
		// "null.ENTITY".
		BaseEntity entity = (BaseEntity) context.getValue(context.getValue("PRIMARY_ENTITY_NAME") + ".ENTITY");
		if (entity != null) {
			for (Task task : ServiceLocator.getWorkflowService().getWorkableTasks(entity)) {
				// The first task whose local name equals the argument's text returns true at once,
				// skipping the debug log below.
				if (WorkflowHelper.getLocalName(task).equals(String.valueOf(args[0]))) {
					return Boolean.TRUE;
				}
			}
		}
		// Only the false outcome is logged; entity may print as null here.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s is not workable on %s", args[0], entity));
		}
		return Boolean.FALSE;
	}

	public int getArgumentCount() {
		return 1;
	}
}
