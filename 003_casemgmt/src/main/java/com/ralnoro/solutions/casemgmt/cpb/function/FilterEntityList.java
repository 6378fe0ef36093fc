/*
 * Expression function that returns a new list of the entities whose named field equals a given
 * value under FunctionSupport.same. Numbers compare by their double value, other values by their
 * toString text, and null matches only null. The input list is copied by toList, so it is not
 * changed.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

@FunctionDescription("Returns the entities of the list whose field has the given value (numbers compared by value, other values by their text).")
@FunctionReturnType("List")
@FunctionArguments({ @FunctionArgument(name = "entities", type = "List", description = "The entities."),
		@FunctionArgument(name = "fieldName", type = "String", description = "The qualified field, e.g. PARTY.PARTY_TYPE_CD."),
		@FunctionArgument(name = "value", type = "Object", description = "The value to keep.") })
@FunctionExamples(@FunctionExample(description = "Keeps the individuals among the parties of the case.", code = "  <set name=\"TEMP.PEOPLE\" value=\"FilterEntityList(TEMP.PARTIES, 'PARTY.INDIVIDUAL_FLG', true)\" />\n"))
public class FilterEntityList extends Function {
	private static final Logger LOGGER = Logger.getLogger(FilterEntityList.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("FilterEntityList requires 3 parameters, the list of entities, the field name and the value");
		}
		List<BaseEntity> kept = new ArrayList<BaseEntity>();
		// toList accepts a collection, a single entity or null, and null gives an empty result.
		// Each element must be a BaseEntity, or the cast throws ClassCastException.
		for (Object entity : FunctionSupport.toList(args[0])) {
			// Example: a field holding Long 1 matches the value BigDecimal 1.0, and a Boolean true
			// field matches both true and the text "true", through toString.
			if (FunctionSupport.same(((BaseEntity) entity).getField(String.valueOf(args[1])), args[2])) {
				kept.add((BaseEntity) entity);
			}
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%d entities with %s = %s", kept.size(), args[1], args[2]));
		}
		return kept;
	}

	public int getArgumentCount() {
		return 3;
	}
}
