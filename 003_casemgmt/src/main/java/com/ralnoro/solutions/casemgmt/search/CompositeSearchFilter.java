/*
 * Holds one operator and a growable list of child filters. The list is typed Object, so callers of
 * getChildren must cast each child.
 */
package com.ralnoro.solutions.casemgmt.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Filters joined by one operator; a child may itself be composite.
 */
public class CompositeSearchFilter implements SearchFilter {

	private final SearchOperatorType operator;
	private final List<Object> children;

	public CompositeSearchFilter(SearchOperatorType operator, SearchFilter... children) {
		this.operator = operator;
		// Copies the varargs into an ArrayList so that children can be added later.
		this.children = new ArrayList<Object>(Arrays.asList((Object[]) children));
	}

	public SearchOperatorType getOperator() {
		return operator;
	}

	public List<Object> getChildren() {
		return children;
	}
}
