package com.ralnoro.solutions.casemgmt.domain;

/**
 * A party, shown as a subject (table PARTY_LIVE).
 */
public class Party extends BaseEntity {

	private static final long serialVersionUID = 1L;

	@Override
	public EntityType getEntityType() {
		// Fields come only through the BaseEntity map; there are no typed accessors.
		return EntityType.PARTY;
	}
}
