/*
 * Tells expressions whether the screen's primary entity has a given status code. The entity is
 * found in the UI context through PRIMARY_ENTITY_NAME, and its status field name is derived from
 * its entity name.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;

import org.apache.log4j.Logger;

@FunctionDescription("Tells whether the status code of the primary entity (for example CASE.CASE_STATUS_CD, which the workflow sets) is the given one.")
@FunctionReturnType("Boolean")
@FunctionArguments({ @FunctionArgument(name = "statusCode", type = "String", description = "The status code to compare with.") })
@FunctionExamples(@FunctionExample(description = "Makes a closed case read-only.", code = "  <set name=\"TEMP.CLOSED\" value=\"IsCurrentStatus('CLOSED')\" />\n"))
public class IsCurrentStatus extends Function {
	private static final Logger LOGGER = Logger.getLogger(IsCurrentStatus.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// Exactly one argument, the status code, is accepted.
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("IsCurrentStatus requires 1 parameter, the status code");
		}
		UIContext context = getContext();
		// PRIMARY_ENTITY_NAME gives a name such as CASE, and the entity is stored under that name
		// plus ".ENTITY".
		BaseEntity entity = (BaseEntity) context.getValue(context.getValue("PRIMARY_ENTITY_NAME") + ".ENTITY");
		// The entity name is used twice: for CASE the field read is CASE.CASE_STATUS_CD. With no
		// entity the status is null.
		Object status = entity == null ? null : entity.getField(entity.getEntityName() + "." + entity.getEntityName() + "_STATUS_CD");
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("status of %s: %s", entity, status));
		}
		// The stored status's equals is used against the raw argument, so a String status compares
		// case-sensitively; a null status or argument gives false, never an error.
		return Boolean.valueOf(status != null && status.equals(args[0]));
	}

	public int getArgumentCount() {
		return 1;
	}
}
