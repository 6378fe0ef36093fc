package com.ralnoro.solutions.casemgmt.search;

/**
 * A condition of a search: a condition on one field, or a composite of conditions.
 */
public interface SearchFilter {
}
