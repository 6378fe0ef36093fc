/*
 * Collects the key values of a parent user-defined table from the UI context so a child row can be
 * tied to one of them; the static column helper picks where in the context the column lives, and
 * FunctionSupport.toList turns that value into a list.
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

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

@FunctionDescription("Returns the keys of the rows of a parent user-defined table held in the UI context (the non-blank values of its key field), e.g. to choose the parent of a child row.")
@FunctionReturnType("List")
@FunctionArguments({ @FunctionArgument(name = "keyField", type = "String", description = "The key field of the parent table, e.g. X_SUSPECT.X_SUSPECT_RK.") })
@FunctionExamples(@FunctionExample(description = "Offers the suspects a relationship row may belong to.", code = "  <set name=\"TEMP.SUSPECT_KEYS\" value=\"GetParentGenericEntityTableKeys('X_SUSPECT.X_SUSPECT_RK')\" />\n"))
public class GetParentGenericEntityTableKeys extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetParentGenericEntityTableKeys.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetParentGenericEntityTableKeys requires 1 parameter, the key field of the parent table");
		}
		// A fresh list is built on each call, keeping the column's order and any duplicate keys.
		List<Object> keys = new ArrayList<Object>();
		for (Object key : column(getContext(), String.valueOf(args[0]))) {
			// Only null and zero-length values are dropped; a key made only of spaces has a length
			// above zero and is kept.
			if (key != null && key.toString().length() > 0) {
				keys.add(key);
			}
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s: %s", args[0], keys));
		}
		return keys;
	}

	public int getArgumentCount() {
		return 1;
	}

	/** @return the values of the table field in the context: under PARENT.&lt;field&gt; in a row dialog, else under the field */
	static List<Object> column(UIContext uiContext, String fieldName) {
		// Inside a row dialog the parent's values are held under the PARENT. prefix, so
		// 'X_SUSPECT.X_SUSPECT_RK' is first looked up as 'PARENT.X_SUSPECT.X_SUSPECT_RK'; the
		// plain name is used only when that key is absent.
		return FunctionSupport.toList(uiContext.containsKey("PARENT." + fieldName) ? uiContext.getValue("PARENT." + fieldName)
				: uiContext.getValue(fieldName));
	}
}
