package com.ralnoro.solutions.casemgmt.domain;

/**
 * The business key of an entity: its source system and its id in that system.
 */
public class NaturalKey {

	private String sourceSystemCode;
	private String id;

	/**
	 * No equals or hashCode, so two keys with the same values are not equal.
	 */
	public NaturalKey(String sourceSystemCode, String id) {
		this.sourceSystemCode = sourceSystemCode;
		this.id = id;
	}

	public String getSourceSystemCode() {
		return sourceSystemCode;
	}

	public String getId() {
		return id;
	}
}
