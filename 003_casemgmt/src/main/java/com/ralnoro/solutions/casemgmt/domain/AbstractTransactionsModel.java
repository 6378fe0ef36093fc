package com.ralnoro.solutions.casemgmt.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The items of a grid being edited and the changes made to them, kept until they are saved.
 */
public abstract class AbstractTransactionsModel<T> {

	/** The key of the items added since the last save. */
	public static final String ADDS = "adds";

	private final List<T> model = new ArrayList<T>();
	/**
	 * Only ADDS gets a set here, so get returns null for any other key unless a subclass adds one.
	 */
	private final Map<String, Set<T>> transactions = new HashMap<String, Set<T>>();

	protected AbstractTransactionsModel() {
		transactions.put(ADDS, new HashSet<T>());
	}

	/**
	 * @return the items the grid shows
	 */
	public List<T> getModel() {
		// This is the live list, not a copy, so callers edit the grid's items through it.
		return model;
	}

	/**
	 * @return the items of one kind of change, e.g. {@link #ADDS}
	 */
	public Set<T> get(String key) {
		return transactions.get(key);
	}
}
