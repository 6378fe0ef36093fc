package com.ralnoro.solutions.casemgmt.domain;

/**
 * An e-file (table EFILE_LIVE): a filing of reports on the form of its form configuration.
 */
public class EFile extends BaseEntity {

	private static final long serialVersionUID = 1L;

	@Override
	public EntityType getEntityType() {
		return EntityType.EFILE;
	}

	public Long getFormConfigRk() {
		// Null while the field is unset; any Number stored there comes back as a Long.
		return toLong(getOwnField("FORM_CONFIG_RK"));
	}
}
