/*
 * Validation function that answers whether the parent key given as the first argument appears in
 * the column the UI context holds under the name given as the second argument. The column is read
 * with getValue and made into a list by FunctionSupport.toList. Each element and the key go
 * through FunctionSupport.toLong and are compared with FunctionSupport.same. A null parent key
 * gives false whatever the column holds.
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

import org.apache.log4j.Logger;

@FunctionDescription("Tells whether a child user-defined table held in the UI context has a row for the parent row: a row whose parent key field holds the key.")
@FunctionReturnType("Boolean")
@FunctionArguments({ @FunctionArgument(name = "parentKey", type = "Object", description = "The key of the parent row."),
		@FunctionArgument(name = "parentKeyField", type = "String", description = "The parent key field of the child table, e.g. X_SUSPECT_RELATION.X_SUSPECT_RK.") })
@FunctionExamples(@FunctionExample(description = "Requires a relationship for each suspect.", code = "  <validation test=\"IsRequiredGenericEntityTableNotEmpty(X_SUSPECT.X_SUSPECT_RK, 'X_SUSPECT_RELATION.X_SUSPECT_RK')\" message=\"field.x_suspect_relation.x_suspect_rk.required.txt\" />\n"))
public class IsRequiredGenericEntityTableNotEmpty extends Function {
	private static final Logger LOGGER = Logger.getLogger(IsRequiredGenericEntityTableNotEmpty.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// A null argument array or any count other than two is refused before the context is read.
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("IsRequiredGenericEntityTableNotEmpty requires 2 parameters, the parent key and the parent key field of the child table");
		}
		boolean found = false;
		// Every element is visited even after a match, because found is only OR-ed. For example,
		// keys [3, 7] with parent key 7 set found on the second element and it stays true.
		for (Object key : FunctionSupport.toList(getContext().getValue(String.valueOf(args[1])))) {
			// The null check on the parent key short-circuits, so a null key never reaches toLong
			// and never matches, not even a null entry in the column.
			found = found || (args[0] != null && FunctionSupport.same(FunctionSupport.toLong(key), FunctionSupport.toLong(args[0])));
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s has a row for %s: %s", args[1], args[0], found));
		}
		return Boolean.valueOf(found);
	}

	public int getArgumentCount() {
		return 2;
	}
}
