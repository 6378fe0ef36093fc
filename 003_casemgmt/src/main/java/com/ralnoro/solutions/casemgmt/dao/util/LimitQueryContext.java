package com.ralnoro.solutions.casemgmt.dao.util;

/**
 * The page of rows that a limited query returns: count rows from the 0-based row start.
 */
public class LimitQueryContext {

	private final int start;
	private final int count;
	private final String queryType;

	/**
	 * @param queryType the kind of statement being limited; "RAW_QUERY" is a plain select
	 */
	public LimitQueryContext(int start, int count, String queryType) {
		// Neither value is checked; start 0 with count 25, for example, is the first page of 25.
		this.start = start;
		this.count = count;
		this.queryType = queryType;
	}

	public int getStart() {
		return start;
	}

	public int getCount() {
		return count;
	}

	public String getQueryType() {
		return queryType;
	}
}
