/*
 * Expression function that answers whether a direct child of the primary entity's root workflow
 * task has the given local name and reports itself started. Unlike the workable check, it reads
 * the task tree rather than the tasks the user may work, so no assignment is consulted. The entity
 * comes from the UI context through PRIMARY_ENTITY_NAME and NAME.ENTITY. Without an entity or a
 * root task, the answer is false.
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

@FunctionDescription("Tells whether the named activity of the primary entity's workflow is started and not yet completed, whoever it is assigned to.")
@FunctionReturnType("Boolean")
@FunctionArguments({ @FunctionArgument(name = "activityName", type = "String", description = "The name of the workflow activity.") })
@FunctionExamples(@FunctionExample(description = "Tells the user that the case waits for its approval.", code = "  <set name=\"TEMP.IN_APPROVAL\" value=\"IsWorkflowActivityStarted('Approve')\" />\n"))
public class IsWorkflowActivityStarted extends Function {
	private static final Logger LOGGER = Logger.getLogger(IsWorkflowActivityStarted.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("IsWorkflowActivityStarted requires 1 parameter, the name of the workflow activity");
		}
		UIContext context = getContext();
		BaseEntity entity = (BaseEntity) context.getValue(context.getValue("PRIMARY_ENTITY_NAME") + ".ENTITY");
		// The service is asked for the root only when an entity is present.
		Task root = entity == null ? null : ServiceLocator.getWorkflowService().getRootTask(entity);
		if (root != null) {
			// Only the root's immediate children are searched, so a task nested deeper under a
			// child is not found.
			for (Task task : root.getChildren()) {
				// isStarted is tested first, so names are compared only for started tasks. For
				// example, children Review (started) and Approve (not started) give true for
				// 'Review' and false for 'Approve'.
				if (task.isStarted() && WorkflowHelper.getLocalName(task).equals(String.valueOf(args[0]))) {
					return Boolean.TRUE;
				}
			}
		}
		if (LOGGER.isDebugEnabled()) {
			// Logged only on the false path; root prints as null when there was no entity or no
			// workflow.
			LOGGER.debug(String.format("%s is not started in %s", args[0], root));
		}
		return Boolean.FALSE;
	}

	public int getArgumentCount() {
		return 1;
	}
}
