/*
 * Builds the query string for the workflow administration page from the screen's primary entity:
 * its entity type name, its key and the id of its root workflow task. The entity is found in the
 * UI context through the PRIMARY_ENTITY_NAME value, and the root task comes from the workflow
 * service. Nothing is built for an entity that is missing or not saved.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.fsd.shared.util.QueryString;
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

@FunctionDescription("Returns the query string that the workflow administration page (WorkflowAdminComponent) needs for the primary entity: entityType, key and the id of its current workflow (null when the entity is not saved).")
@FunctionReturnType("String")
@FunctionExamples(@FunctionExample(description = "Links the workflow administration page of the case.", code = "  <param name=\"url\" value=\"'WorkflowAdmin.do?' + GetWorkflowAdminParams()\" />\n"))
public class GetWorkflowAdminParams extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetWorkflowAdminParams.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// A null args array is accepted here, and only a non-empty array is refused, because the
		// count is 0.
		if (args != null && args.length != getArgumentCount()) {
			throw new EvaluationException("GetWorkflowAdminParams takes no parameters");
		}
		UIContext context = getContext();
		// Two lookups: PRIMARY_ENTITY_NAME gives a name such as CASE, and the entity is stored
		// under that name plus ".ENTITY", e.g. CASE.ENTITY.
		BaseEntity entity = (BaseEntity) context.getValue(context.getValue("PRIMARY_ENTITY_NAME") + ".ENTITY");
		// Returns null rather than an empty string, so an expression such as 'WorkflowAdmin.do?' +
		// GetWorkflowAdminParams() gets no parameters for an unsaved entity.
		if (entity == null || !entity.isSaved()) {
			return null;
		}
		QueryString params = new QueryString();
		params.setParameter("entityType", entity.getEntityType().name());
		params.setParameter("key", entity.getKey());
		Task root = ServiceLocator.getWorkflowService().getRootTask(entity);
		// workflowId is always set, with a null value when the entity has no root task; how that
		// value appears in the text is up to QueryString.
		params.setParameter("workflowId", root == null ? null : root.getId());
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("workflow administration parameters: " + params);
		}
		return params.toString();
	}

	public int getArgumentCount() {
		return 0;
	}
}
