package com.ralnoro.solutions.casemgmt.cpb.function.search;

import com.ralnoro.solutions.casemgmt.cpb.function.FunctionSupport;
import com.ralnoro.solutions.casemgmt.domain.FieldDefinition;
import com.ralnoro.solutions.casemgmt.search.BasicSearchFilter;
import com.ralnoro.solutions.casemgmt.search.SearchFilterType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;

import org.apache.log4j.Logger;

/**
 * Builds a search filter on one field: (qualified field name, values...) gives a BasicSearchFilter of
 * the function's type; a list among the values gives its elements.
 */
public abstract class AbstractQueryField extends Function {
	private static final Logger LOGGER = Logger.getLogger(AbstractQueryField.class);

	private final SearchFilterType type;
	private final int maxArgumentCount;

	/**
	 * @param maxArgumentCount the most arguments taken (Integer.MAX_VALUE for any number of values)
	 */
	protected AbstractQueryField(SearchFilterType type, int maxArgumentCount) {
		this.type = type;
		this.maxArgumentCount = maxArgumentCount;
	}

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// getArgumentCount is the least count and includes the field name. For example, QueryRange
		// takes exactly 3 arguments, and QueryIn takes 2 up to Integer.MAX_VALUE.
		if (args == null || args.length < getArgumentCount() || args.length > maxArgumentCount) {
			// For QueryIn this reads "and 1 or more values". For QueryNull (1 and 1) it reads "and
			// 0 values".
			throw new EvaluationException(getClass().getSimpleName() + " requires the field name and "
					+ (getArgumentCount() - 1) + (maxArgumentCount > getArgumentCount() ? " or more" : "") + " values");
		}
		// The field name is used as written. A null name becomes "null". The values are the
		// arguments from index 1 on.
		BasicSearchFilter filter = new BasicSearchFilter(new FieldDefinition(String.valueOf(args[0])), type,
				FunctionSupport.values(args, 1).toArray());
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s %s %s", args[0], type, filter.getValues()));
		}
		return filter;
	}
}
