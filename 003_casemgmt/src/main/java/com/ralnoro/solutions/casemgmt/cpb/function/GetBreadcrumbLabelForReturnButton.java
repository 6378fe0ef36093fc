/*
 * Expression function that takes no arguments and returns the value stored under LABEL_KEY in the
 * breadcrumb map from the inherited getBreadcrumbAsMap, or null when the map has no such entry.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;

import org.apache.log4j.Logger;

@FunctionDescription("Returns the label of the last breadcrumb, for the button that returns to it (null without one).")
@FunctionReturnType("String")
@FunctionExamples(@FunctionExample(description = "Labels the return button.", code = "  <param name='label' value='GetBreadcrumbLabelForReturnButton()' />\n"))
public class GetBreadcrumbLabelForReturnButton extends AbstractBreadcrumbMapper {
	private static final Logger LOGGER = Logger.getLogger(GetBreadcrumbLabelForReturnButton.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// A null argument array is treated as a call with no arguments.
		if (args != null && args.length != getArgumentCount()) {
			throw new EvaluationException("GetBreadcrumbLabelForReturnButton takes no parameters");
		}
		// The value is returned as it is, with no conversion to text.
		Object label = getBreadcrumbAsMap().get(AbstractBreadcrumbMapper.LABEL_KEY);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("return button label: " + label);
		}
		return label;
	}
}
