/*
 * Base of the rule functions that combine search filters under one operator. A subclass fixes the
 * operator in its constructor, and evaluate wraps the flattened arguments in a
 * CompositeSearchFilter.
 */
package com.ralnoro.solutions.casemgmt.cpb.function.search;

import com.ralnoro.solutions.casemgmt.cpb.function.FunctionSupport;
import com.ralnoro.solutions.casemgmt.search.CompositeSearchFilter;
import com.ralnoro.solutions.casemgmt.search.SearchFilter;
import com.ralnoro.solutions.casemgmt.search.SearchOperatorType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;

import java.util.List;

/**
 * Joins search filters (or lists of them) with the function's operator.
 */
public abstract class AbstractQueryComposite extends Function {

	private final SearchOperatorType operator;

	protected AbstractQueryComposite(SearchOperatorType operator) {
		this.operator = operator;
	}

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		// Flattening starts at index 0, so every argument counts as a filter, and a null array is
		// treated like having no filters.
		List<Object> filters = args == null ? null : FunctionSupport.values(args, 0);
		if (filters == null || filters.isEmpty()) {
			throw new EvaluationException(getClass().getSimpleName() + " requires 1 or more search filters");
		}
		// Each flattened element must be a SearchFilter, or storing it in the typed array throws
		// ArrayStoreException.
		return new CompositeSearchFilter(operator, filters.toArray(new SearchFilter[filters.size()]));
	}

	/** 1 or more. */
	public int getArgumentCount() {
		return 1;
	}
}
