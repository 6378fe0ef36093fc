/*
 * Expression function that asks the attachment service for the attachments of one entity and
 * returns the service's list as it is. The entity is given by its key and by the numeric id of the
 * entity type resolved from the given name.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.svcs.attachments.client.Attachment;

import java.util.List;

import org.apache.log4j.Logger;

@FunctionDescription("Returns the attachments of an entity, from the attachment service.")
@FunctionReturnType("List")
@FunctionArguments({ @FunctionArgument(name = "objectName", type = "String", description = "CASE, INCIDENT, PARTY, RR or EFILE."),
		@FunctionArgument(name = "key", type = "Long", description = "The key of the entity.") })
@FunctionExamples(@FunctionExample(description = "Lists the files attached to the case.", code = "  <set name=\"TEMP.ATTACHMENTS\" value=\"GetAttachments('CASE', CASE.CASE_RK)\" />\n"))
public class GetAttachments extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetAttachments.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetAttachments requires 2 parameters, the entity type name and its key");
		}
		// The key is converted before the type: a null or blank key makes toLong return null, so
		// longValue throws NullPointerException. An unknown type name throws EvaluationException
		// from toEntityType. Numeric text such as "42" is accepted as a key.
		List<Attachment> attachments = ServiceLocator.getAttachmentService().getAttachments(FunctionSupport.toLong(args[1]).longValue(),
				FunctionSupport.toEntityType(args[0]).getEntityTypeID());
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%d attachments of %s %s", attachments.size(), args[0], args[1]));
		}
		return attachments;
	}

	public int getArgumentCount() {
		return 2;
	}
}
