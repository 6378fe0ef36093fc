/*
 * Expression function that answers whether the screen's primary entity has a root workflow task
 * that is not completed. It finds the entity through PRIMARY_ENTITY_NAME and NAME.ENTITY in the UI
 * context, then asks the workflow service for the root task. It returns false when either the
 * entity or the root is missing.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.workflow.framework.client.Task;

import org.apache.log4j.Logger;

@FunctionDescription("Tells whether the primary entity of the screen has a workflow that is not completed.")
@FunctionReturnType("Boolean")
@FunctionExamples(@FunctionExample(description = "Shows the workflow grid only while a workflow runs.", code = "  <set name=\"TEMP.SHOW_WORKFLOW\" value=\"IsWorkflowActive()\" />\n"))
public class IsWorkflowActive extends Function {
	private static final Logger LOGGER = Logger.getLogger(IsWorkflowActive.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// A null argument array is accepted as the empty call; a non-null array must be empty.
		if (args != null && args.length != getArgumentCount()) {
			throw new EvaluationException("IsWorkflowActive takes no parameters");
		}
		UIContext context = getContext();
		BaseEntity entity = (BaseEntity) context.getValue(context.getValue("PRIMARY_ENTITY_NAME") + ".ENTITY");
		// The service is called only when there is an entity, so a screen with no primary entity
		// yields a null root and the result false.
		Task root = entity == null ? null : ServiceLocator.getWorkflowService().getRootTask(entity);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("workflow of %s: %s", entity, root));
		}
		// A root that exists but reports itself completed also yields false; only a present,
		// uncompleted root gives true.
		return Boolean.valueOf(root != null && !root.isCompleted());
	}

	public int getArgumentCount() {
		return 0;
	}
}
