/*
 * Supplies the e-file reports grid with a store built when the grid has none. The store's entities
 * come from the report service, looked up by the e-file key held in the UI context.
 */
package com.ralnoro.solutions.casemgmt.cpb.component;

import com.ralnoro.solutions.casemgmt.dao.util.DBField;
import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.DataStore;
import com.ralnoro.solutions.cpb.web.runtime.DataGridRenderContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The EFileReportsGrid component: the reports of the e-file, in their order in the e-file.
 */
public class EFileReportsGridComponent extends AbstractECMGridComponent {

	public static final String COMPONENT_NAME = "EFileReportsGrid";

	public EFileReportsGridComponent() {
		super(COMPONENT_NAME, "sas-ecm/components/EFileReportsGrid");
	}

	@Override
	protected DataStore createDataStore(DataGridRenderContext rc) throws EvaluationException {
		// This anonymous store only decides which entities are shown; building rows from them is
		// left to EntityGridDataStore.
		return new EntityGridDataStore(rc.getDataGrid(), rc.getScreen()) {
			@Override
			protected List<? extends BaseEntity> getEntities(UIContext uiContext) throws EvaluationException {
				Long efileKey = EntityGridDataStore.getKey(uiContext, DBField.EFILE_EFILE_RK);
				// Without an e-file key, for example before the e-file is saved, the grid is empty
				// and the service is not called.
				return efileKey == null ? new ArrayList<BaseEntity>() : ServiceLocator.getReportService().getEFileReports(efileKey);
			}
		};
	}
}
