/*
 * Expression function with no arguments that yields the social network analysis directive's
 * address as text, or null. It asks the metadata repository service whether the feature is
 * available. Only then does it look up, in the directive service, the directive whose name the
 * repository configures, and return the first match through String.valueOf.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.service.MetadataRepositoryService;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;

import org.apache.log4j.Logger;

@FunctionDescription("Returns the URL of the social network analysis directive, or null when social network analysis is not available.")
@FunctionReturnType("String")
@FunctionExamples(@FunctionExample(description = "Links the network view.", code = "  <param name=\"url\" value=\"GetSNADirectiveURL()\" />\n"))
public class GetSNADirectiveURL extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetSNADirectiveURL.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// A null argument array counts as no arguments; any non-empty array is rejected because
		// getArgumentCount is zero.
		if (args != null && args.length != getArgumentCount()) {
			throw new EvaluationException("GetSNADirectiveURL takes no parameters");
		}
		MetadataRepositoryService metadata = ServiceLocator.getMetadataRepositoryService();
		// Checked first so that the directive lookup below runs only when the repository reports
		// the feature available; otherwise the caller gets null, not an exception.
		if (!metadata.isSNAAvailable()) {
			LOGGER.debug("social network analysis is not available");
			return null;
		}
		// Both the availability flag and the directive name come from the same repository service
		// instance fetched above.
		return String.valueOf(ServiceLocator.getWIPDirectiveService().find(metadata.getSNADirective().getDirectiveName()).get(0));
	}

	public int getArgumentCount() {
		return 0;
	}
}
