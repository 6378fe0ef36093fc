/*
 * Expression function that takes no arguments and returns, as a Boolean, the search setting the
 * metadata repository service reports.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;

import org.apache.log4j.Logger;

@FunctionDescription("Tells whether the search engine is enabled (the metadata setting ECM.Search.Enabled).")
@FunctionReturnType("Boolean")
@FunctionExamples(@FunctionExample(description = "Shows the search box only with the search engine.", code = "  <field name='TEMP.SEARCH' enabled='IsSearchEnabled()' />\n"))
public class IsSearchEnabled extends Function {
	private static final Logger LOGGER = Logger.getLogger(IsSearchEnabled.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// A null argument array passes this check and is treated as the empty call. Only a
		// non-null array holding any element is refused.
		if (args != null && args.length != getArgumentCount()) {
			throw new EvaluationException("IsSearchEnabled takes no parameters");
		}
		// The setting is fetched through the service locator on each evaluation, and this class
		// keeps no copy of it between calls.
		boolean enabled = ServiceLocator.getMetadataRepositoryService().isSearchEnabled();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("search enabled: " + enabled);
		}
		return Boolean.valueOf(enabled);
	}

	public int getArgumentCount() {
		return 0;
	}
}
