package com.ralnoro.solutions.casemgmt.domain;

/**
 * A link of an entity to another (e.g. of an incident to a party) with the kind of the
 * relationship: entityKey is the key of the linked entity.
 */
public class EntityRelationship {

	/**
	 * Only the key of the linked entity. Its type is not stored here, so it must come from the
	 * context.
	 */
	private Long entityKey;
	private String relationshipTypeCode;
	private String relationshipDescription;

	public Long getEntityKey() {
		return entityKey;
	}

	public void setEntityKey(Long entityKey) {
		this.entityKey = entityKey;
	}

	public String getRelationshipTypeCode() {
		return relationshipTypeCode;
	}

	public void setRelationshipTypeCode(String relationshipTypeCode) {
		this.relationshipTypeCode = relationshipTypeCode;
	}

	public String getRelationshipDescription() {
		return relationshipDescription;
	}

	public void setRelationshipDescription(String relationshipDescription) {
		this.relationshipDescription = relationshipDescription;
	}
}
