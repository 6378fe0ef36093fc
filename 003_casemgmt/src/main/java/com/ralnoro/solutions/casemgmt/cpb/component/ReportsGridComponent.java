/*
 * Lists the reports attached to the screen's primary entity. PRIMARY_ENTITY_NAME in the context
 * picks the entity type, and that type's primary key field gives the key. The report service then
 * finds the reports by the type's pointer tag and that key, and EntityGridDataStore turns each
 * report into a row.
 */
package com.ralnoro.solutions.casemgmt.cpb.component;

import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.DataStore;
import com.ralnoro.solutions.cpb.web.runtime.DataGridRenderContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The ReportsGrid component: the reports whose parent is the screen's entity (the primary entity named in the context).
 */
public class ReportsGridComponent extends AbstractECMGridComponent {

	public static final String COMPONENT_NAME = "ReportsGrid";

	public ReportsGridComponent() {
		super(COMPONENT_NAME, "sas-ecm/components/ReportsGrid");
	}

	@Override
	protected DataStore createDataStore(DataGridRenderContext rc) throws EvaluationException {
		return new EntityGridDataStore(rc.getDataGrid(), rc.getScreen()) {
			@Override
			protected List<? extends BaseEntity> getEntities(UIContext uiContext) throws EvaluationException {
				Object type = uiContext.getValue("PRIMARY_ENTITY_NAME");
				EntityType parentType = type == null ? null : EntityType.find(type.toString());
				// Each step depends on the one before it: with no type name, an unresolved type or
				// an unsaved entity, the key stays null and the grid is empty.
				Long parentKey = parentType == null ? null : EntityGridDataStore.getKey(uiContext, parentType.getPrimaryKeyField());
				return parentKey == null ? new ArrayList<BaseEntity>()
						: ServiceLocator.getReportService().getReports(parentType.getPointerTag(), parentKey);
			}
		};
	}
}
