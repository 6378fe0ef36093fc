package com.ralnoro.solutions.casemgmt.domain;

/**
 * A financial item of an incident or case (table FINANCIAL_ITEM_LIVE).
 */
public class FinancialItem extends BaseEntity {

	private static final long serialVersionUID = 1L;

	@Override
	public EntityType getEntityType() {
		// Has no entity service, so its field definitions come only from the values it holds.
		return EntityType.FINANCIAL_ITEM;
	}
}
