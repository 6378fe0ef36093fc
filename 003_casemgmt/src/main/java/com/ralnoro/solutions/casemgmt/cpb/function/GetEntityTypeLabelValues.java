/*
 * Lists the entity types as name-to-title pairs for a drop-down, reading each title from
 * AppProperties. It takes no arguments.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.i18n.AppProperties;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;

import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.log4j.Logger;

@FunctionDescription("Returns the entity types (case, incident, subject, report, e-file) by name with their titles in the user's locale.")
@FunctionReturnType("Map")
@FunctionExamples(@FunctionExample(description = "Offers the entity types.", code = "  <param name='values' value='GetEntityTypeLabelValues()' />\n"))
public class GetEntityTypeLabelValues extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetEntityTypeLabelValues.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// As in GetCurrentUserGroups, a null argument array is accepted and only a non-empty one
		// is rejected.
		if (args != null && args.length != getArgumentCount()) {
			throw new EvaluationException("GetEntityTypeLabelValues takes no parameters");
		}
		// LinkedHashMap keeps the order of EntityType.values(), which is the enum's declaration
		// order.
		LinkedHashMap<String, String> types = new LinkedHashMap<String, String>();
		for (EntityType type : EntityType.values()) {
			// Types whose entity type id is -1 are left out. Lower-casing with Locale.ENGLISH
			// keeps the key stable whatever the server's default locale: INCIDENT always gives
			// incident.title.txt, which a Turkish default would not.
			if (type.getEntityTypeID() != -1) {
				// the texts are case.title.txt ... efile.title.txt; the report type is named RR
				types.put(type.name(), AppProperties.getProperty((type == EntityType.RR ? "report" : type.name().toLowerCase(Locale.ENGLISH)) + ".title.txt"));
			}
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("entity types: " + types);
		}
		return types;
	}

	public int getArgumentCount() {
		return 0;
	}
}
