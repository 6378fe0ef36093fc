/*
 * Gives the linking base class the e-file whose key is the report's RR.EFILE_RK value, loaded from
 * the e-file service.
 */
package com.ralnoro.solutions.casemgmt.cpb.component;

import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.FieldDefinition;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.cpb.web.runtime.FieldRenderContext;

/**
 * The ReportEFileLink component: a link to the e-file holding the report (RR.EFILE_RK).
 */
public class ReportEFileLinkComponent extends AbstractEntityLinkComponent {

	public static final String COMPONENT_NAME = "ReportEFileLink";

	public ReportEFileLinkComponent() {
		super(COMPONENT_NAME);
	}

	@Override
	protected BaseEntity getLinkedEntity(FieldRenderContext rc) {
		// The field is built from table RR and column EFILE_RK; with no key in the context, the
		// link has no target and null is returned.
		Long efileKey = EntityGridDataStore.getKey(rc.getUIContext(), new FieldDefinition("RR", "EFILE_RK"));
		return efileKey == null ? null : ServiceLocator.getEFileService().getEFile(efileKey, true);
	}
}
