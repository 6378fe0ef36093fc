package com.ralnoro.solutions.casemgmt.domain;

/**
 * A reference to an entity related to a source entity (e.g. the case a report belongs to):
 * sourceKey is the key of the source entity, key and id those of the related one.
 */
public class RelatedEntitySource extends EntityReference {

	/**
	 * The key of the source entity; the inherited key and id belong to the related one.
	 */
	private Long sourceKey;

	public Long getSourceKey() {
		return sourceKey;
	}

	public void setSourceKey(Long sourceKey) {
		this.sourceKey = sourceKey;
	}
}
