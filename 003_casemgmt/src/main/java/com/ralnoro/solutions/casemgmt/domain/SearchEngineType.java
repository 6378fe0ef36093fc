package com.ralnoro.solutions.casemgmt.domain;

/**
 * Which search a screen offers to find existing entities: by default the search engine when it
 * can be used, the classic (database) search otherwise.
 */
public enum SearchEngineType {
	DEFAULT;

	/**
	 * @return the type of that name, or DEFAULT for an unknown name
	 */
	public static SearchEngineType find(String name) {
		// Matching ignores case, so "default" finds DEFAULT; a null or unknown name also ends at
		// DEFAULT.
		for (SearchEngineType type : values()) {
			if (type.name().equalsIgnoreCase(name)) {
				return type;
			}
		}
		return DEFAULT;
	}

	/**
	 * DEFAULT offers exactly one search: the classic one only when the search engine cannot be
	 * used.
	 */
	public boolean isClassicAvailable(boolean searchEngineAvailable) {
		return !searchEngineAvailable;
	}

	public boolean isSolrSearchAvailable(boolean searchEngineAvailable) {
		return searchEngineAvailable;
	}
}
