/*
 * Resolves the entity a report points to from two context values, the parent's entity type name
 * and its key, and loads it through the service of that entity type.
 */
package com.ralnoro.solutions.casemgmt.cpb.component;

import com.ralnoro.solutions.casemgmt.dao.util.DBField;
import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.cpb.web.runtime.FieldRenderContext;

/**
 * The ReportParentLink component: a link to the entity the report is about (RR.PARENT_OBJECT_NM and RR.PARENT_OBJECT_RK).
 */
public class ReportParentLinkComponent extends AbstractEntityLinkComponent {

	public static final String COMPONENT_NAME = "ReportParentLink";

	public ReportParentLinkComponent() {
		super(COMPONENT_NAME);
	}

	@Override
	protected BaseEntity getLinkedEntity(FieldRenderContext rc) {
		Long parentKey = EntityGridDataStore.getKey(rc.getUIContext(), DBField.RR_PARENT_OBJECT_RK);
		Object parentType = rc.getUIContext().getValue(DBField.RR_PARENT_OBJECT_NM.getQualifiedFieldName());
		// An absent type name, a name that find does not resolve, or a blank key each give null,
		// with no service call.
		EntityType type = parentType == null ? null : EntityType.find(parentType.toString());
		return parentKey == null || type == null ? null : type.getService().getEntity(parentKey, true);
	}
}
