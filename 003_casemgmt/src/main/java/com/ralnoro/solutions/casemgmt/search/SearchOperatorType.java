package com.ralnoro.solutions.casemgmt.search;

/**
 * The operator joining the children of a composite filter. The string form is written into the
 * SQL between the children, so it carries its own surrounding blanks.
 */
public enum SearchOperatorType {
	AND,
	OR;

	@Override
	public String toString() {
		// AND prints as " AND ", so children can be joined without adding blanks.
		return " " + name() + " ";
	}
}
