/*
 * Tells expressions whether an entity on the screen has been saved by reading the Boolean SAVED
 * flag kept in the UI context next to the entity. Without an argument it looks at the screen's
 * primary entity.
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
import com.ralnoro.solutions.cpb.runtime.UIContext;

import org.apache.log4j.Logger;

@FunctionDescription("Tells whether the entity of the screen (or of the named type) was saved: the SAVED flag put in the UI context with the entity.")
@FunctionReturnType("Boolean")
@FunctionArguments({ @FunctionArgument(name = "objectName", type = "String", description = "Optional: CASE, INCIDENT, PARTY, RR or EFILE; the primary entity of the screen when left out.") })
@FunctionExamples(@FunctionExample(description = "Shows the history section only for a saved case.", code = "  <section display=\"IsEntitySaved()\">\n"))
public class IsEntitySaved extends Function {
	private static final Logger LOGGER = Logger.getLogger(IsEntitySaved.class);

	/** The context value that names the primary entity of the screen (as UIContextUtil sets it). */
	private static final String PRIMARY_ENTITY_NAME = "PRIMARY_ENTITY_NAME";

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// A null array, an empty one or a single argument is accepted; only more than one is
		// refused, so the type name is optional.
		if (args != null && args.length > 1) {
			throw new EvaluationException("IsEntitySaved takes at most 1 parameter, the entity type name");
		}
		UIContext uiContext = getContext();
		// Without an argument, the primary entity's name is read from the context; with one, the
		// argument is used as given, e.g. 'INCIDENT'.
		Object entityName = args == null || args.length == 0 ? uiContext.getValue(PRIMARY_ENTITY_NAME) : args[0];
		// The flag is read from the name plus ".SAVED", e.g. INCIDENT.SAVED. Only Boolean.TRUE
		// counts, so a missing value, the string "true" or a null name all give false.
		Boolean saved = Boolean.valueOf(entityName != null && Boolean.TRUE.equals(uiContext.getValue(entityName + ".SAVED")));
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s saved: %s", entityName, saved));
		}
		return saved;
	}

	/** 0, or 1 with the entity type name. */
	public int getArgumentCount() {
		// Returns the lower bound only; evaluate checks the upper bound of one itself and does not
		// compare against this count.
		return 0;
	}
}
