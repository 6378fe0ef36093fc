/*
 * Maps an entity type name to the numeric object type id that other services use, going through
 * FunctionSupport for the name lookup and through the EntityType for the id.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;

import org.apache.log4j.Logger;

@FunctionDescription("Returns the object type id under which the comment, attachment and audit services know an entity type (-1 for a type without one).")
@FunctionReturnType("Long")
@FunctionArguments({ @FunctionArgument(name = "objectName", type = "String", description = "CASE, INCIDENT, PARTY, RR or EFILE.") })
@FunctionExamples(@FunctionExample(description = "Reads the attachments of the case.", code = "  <set name=\"TEMP.TYPE_ID\" value=\"GetObjectTypeId('CASE')\" />\n"))
public class GetObjectTypeId extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetObjectTypeId.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// One argument, the type name, is required.
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetObjectTypeId requires 1 parameter, the entity type name");
		}
		// FunctionSupport.toEntityType resolves the name; the primitive id from getEntityTypeID is
		// then boxed, so the expression sees a Long, matching the declared return type.
		Long id = Long.valueOf(FunctionSupport.toEntityType(args[0]).getEntityTypeID());
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Object type id of %s: %s", args[0], id));
		}
		return id;
	}

	// Must match the single-argument check in evaluate.
	public int getArgumentCount() {
		return 1;
	}
}
