/*
 * Expression function that builds the metadata path of a stored process from its name. It reads
 * the stored process folder from the metadata repository setting keyed by
 * MetadataProperty.STP_SOURCE_PATH, then appends a slash, the name and the "(StoredProcess)"
 * suffix. No lookup checks that the stored process exists.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.util.MetadataProperty;
import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;

import org.apache.log4j.Logger;

@FunctionDescription("Returns the metadata path of the application's stored process of the given name, in the stored process folder that the setting STP.Source.Path names.")
@FunctionReturnType("String")
@FunctionArguments({ @FunctionArgument(name = "storedProcessName", type = "String", description = "The name of the stored process.") })
@FunctionExamples(@FunctionExample(description = "Runs the e-file stored process by its path.", code = "  <param name=\"stp\" value=\"GetStoredProcessProgramPath('ecmrr_efile')\" />\n"))
public class GetStoredProcessProgramPath extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetStoredProcessProgramPath.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// Exactly one argument, the stored process name, is required.
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetStoredProcessProgramPath requires 1 parameter, the name of the stored process");
		}
		// Plain concatenation: with the setting "/Apps/Case" and the name 'ecmrr_efile' the result
		// is "/Apps/Case/ecmrr_efile(StoredProcess)". A null setting or a null name appears as the
		// text "null" inside the path rather than raising an error.
		String path = ServiceLocator.getMetadataRepositoryService().getProperty(MetadataProperty.STP_SOURCE_PATH.getKey()) + "/"
				+ args[0] + "(StoredProcess)";
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("stored process path: " + path);
		}
		return path;
	}

	public int getArgumentCount() {
		return 1;
	}
}
