/*
 * Tells expressions whether the current request comes from a phone or tablet by matching the
 * User-Agent header of the servlet request held in the UI context against a fixed pattern.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

@FunctionDescription("Tells whether the current request comes from a mobile device (phone or tablet), by its User-Agent header.")
@FunctionReturnType("Boolean")
@FunctionExamples(@FunctionExample(description = "Hides a wide grid on mobile devices.", code = "  <datagrid name=\"X_ACCOUNT.GRID\" enabled=\"!IsMobile()\">\n"))
public class IsMobile extends Function {
	private static final Logger LOGGER = Logger.getLogger(IsMobile.class);

	/**
	 * Any one of these fragments anywhere in the header, in any letter case, marks the request as
	 * mobile; 'Mobi' also matches 'Mobile'.
	 */
	private static final Pattern MOBILE_USER_AGENT = Pattern.compile("Mobi|Android|iPhone|iPad|iPod|Windows Phone|BlackBerry", Pattern.CASE_INSENSITIVE);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// A null array is accepted; only a non-empty one is refused.
		if (args != null && args.length != getArgumentCount()) {
			throw new EvaluationException("IsMobile takes no parameters");
		}
		String userAgent = ((HttpServletRequest) getContext().getValue("REQUEST")).getHeader("User-Agent");
		// find looks for a match anywhere in the header rather than requiring the whole text to
		// match; a request without a User-Agent header gives false.
		boolean mobile = userAgent != null && MOBILE_USER_AGENT.matcher(userAgent).find();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("User-Agent %s mobile: %s", userAgent, mobile));
		}
		return Boolean.valueOf(mobile);
	}

	public int getArgumentCount() {
		return 0;
	}
}
