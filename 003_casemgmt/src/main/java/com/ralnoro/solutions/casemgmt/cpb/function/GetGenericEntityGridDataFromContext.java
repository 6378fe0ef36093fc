/*
 * Turns the string arguments of a grid store expression into a GenericEntityGridComponentModel. It
 * hands that model, with the current UI context, to GenericEntityGridComponent.buildGridData and
 * returns whatever rows that builds. The two optional arguments are bracketed list strings that
 * toList splits back into lists; with only two arguments, both lists are null.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.web.entitygrid.generic.GenericEntityGridComponent;
import com.ralnoro.solutions.casemgmt.web.entitygrid.generic.GenericEntityGridComponentModel;
import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * The data expression of GenericEntityGridDataStore: the filter and column lists arrive as List.toString()
 * ("[A, B]"), so they are split back into lists before GenericEntityGridComponent.buildGridData runs.
 */
@FunctionDescription("Returns the rows of a GenericEntityGrid's table held in the UI context, filtered by the grid's filters.")
@FunctionReturnType("List")
@FunctionArguments({ @FunctionArgument(name = "objectName", type = "String", description = "CASE, INCIDENT, PARTY, EFILE, RR or GENERIC."),
		@FunctionArgument(name = "tableName", type = "String", description = "The name of the user-defined table."),
		@FunctionArgument(name = "filterList", type = "String", description = "Optional: the filters, as [FIELD=VALUE, ...]."),
		@FunctionArgument(name = "gridColumnList", type = "String", description = "With filterList: the grid's columns, as [TABLE.FIELD, ...].") })
@FunctionExamples(@FunctionExample(description = "The expression a GenericEntityGrid's store evaluates.", code = "  GetGenericEntityGridDataFromContext('RR', 'X_SUSPECT_RELATION', '[X_SUSPECT_RK=1]', '[X_SUSPECT_RELATION.X_SUSPECT_RELATION_CD]')\n"))
public class GetGenericEntityGridDataFromContext extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetGenericEntityGridDataFromContext.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// Only 2 or 4 arguments are accepted, so a filter list without a column list fails the
		// evaluation.
		if (args == null || (args.length != 2 && args.length != 4)) {
			throw new EvaluationException("GetGenericEntityGridDataFromContext requires 2 or 4 parameters: object name, table name[, filter list, grid column list]");
		}
		GenericEntityGridComponentModel componentModel = new GenericEntityGridComponentModel(String.valueOf(args[0]), String.valueOf(args[1]),
				args.length == 2 ? null : toList(args[2]), args.length == 2 ? null : toList(args[3]));
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Grid data of %s table %s", args[0], args[1]));
		}
		return GenericEntityGridComponent.buildGridData(componentModel, getContext());
	}

	// Takes the text between the first [ and the next ] and splits it on the whole separator
	// comma-space. Examples: [X_SUSPECT_RK=1] gives one item, [A, B] gives A and B, and [] gives
	// an empty list. A value with no brackets gives null, including a null argument, which is read
	// as the text null. An item that itself contains comma-space is split in two, and the list
	// from Arrays.asList has a fixed size.
	private static List<String> toList(Object listString) {
		String items = StringUtils.substringBetween(String.valueOf(listString), "[", "]");
		return items == null ? null : Arrays.asList(StringUtils.splitByWholeSeparator(items, ", "));
	}

	/** 2, or 4 with a filter list. */
	public int getArgumentCount() {
		return 2;
	}
}
