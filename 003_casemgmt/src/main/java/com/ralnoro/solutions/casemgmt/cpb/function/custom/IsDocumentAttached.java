/*
 * Answers, for a rule expression, whether an entity has an attachment with a given file name. The
 * three arguments name the entity type, give the entity's key and give the document name. The
 * attachment service supplies the entity's attachments, each name is compared with the document
 * name ignoring case, and the answer comes back as a Boolean.
 */
package com.ralnoro.solutions.casemgmt.cpb.function.custom;

import com.ralnoro.solutions.casemgmt.cpb.function.FunctionSupport;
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

import org.apache.log4j.Logger;

@FunctionDescription("Tells whether a document of the given name (ignoring case) is attached to the entity.")
@FunctionReturnType("Boolean")
@FunctionArguments({ @FunctionArgument(name = "objectName", type = "String", description = "CASE, INCIDENT, PARTY, RR or EFILE."),
		@FunctionArgument(name = "key", type = "Long", description = "The key of the entity."),
		@FunctionArgument(name = "documentName", type = "String", description = "The file name of the document.") })
@FunctionExamples(@FunctionExample(description = "Requires the signed statement before the case is closed.", code = "  <validation test=\"IsDocumentAttached('CASE', CASE.CASE_RK, 'statement.pdf')\" message=\"case.statement.required.txt\" />\n"))
public class IsDocumentAttached extends Function {
	private static final Logger LOGGER = Logger.getLogger(IsDocumentAttached.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// Exactly three arguments are accepted, matching getArgumentCount, and a null array fails
		// the same way before any service is called.
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("IsDocumentAttached requires 3 parameters, the entity type name, its key and the document name");
		}
		boolean attached = false;
		// The service takes the key first and the type's ID second, the reverse of the function's
		// own argument order.
		for (Attachment attachment : ServiceLocator.getAttachmentService().getAttachments(FunctionSupport.toLong(args[1]).longValue(),
				FunctionSupport.toEntityType(args[0]).getEntityTypeID())) {
			// Once a match sets the flag, the || skips the remaining comparisons, though the loop
			// still walks every attachment; e.g. 'Statement.PDF' matches an attachment named
			// statement.pdf.
			attached = attached || String.valueOf(args[2]).equalsIgnoreCase(attachment.getName());
		}
		// The guard keeps String.format from running when debug logging is off.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s attached to %s %s: %s", args[2], args[0], args[1], attached));
		}
		return Boolean.valueOf(attached);
	}

	// evaluate requires the argument count to equal this value exactly, so changing it changes
	// which calls are rejected.
	public int getArgumentCount() {
		return 3;
	}
}
