package com.ralnoro.solutions.casemgmt.domain;

/**
 * A light reference to an entity: its key, id and source system.
 */
public class EntityReference {

	/**
	 * A Long, so it may be null where only id and source system are known, unlike the long key of
	 * EntityHandle.
	 */
	private Long key;
	private String id;
	private String sourceSystemCode;

	public Long getKey() {
		return key;
	}

	public void setKey(Long key) {
		this.key = key;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSourceSystemCode() {
		return sourceSystemCode;
	}

	public void setSourceSystemCode(String sourceSystemCode) {
		this.sourceSystemCode = sourceSystemCode;
	}
}
