package com.ralnoro.solutions.casemgmt.cpb.component;

import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.web.financialitems.FinancialItemsActionModel;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.DataStore;
import com.ralnoro.solutions.cpb.web.runtime.DataGridRenderContext;

import java.util.List;

/**
 * The FinancialItemsGrid component: the financial items of the case or incident as being edited (the
 * transaction model of the UI context), one row each.
 */
public class FinancialItemsGridComponent extends AbstractECMGridComponent {

	public static final String COMPONENT_NAME = "FinancialItemsGrid";

	public FinancialItemsGridComponent() {
		super(COMPONENT_NAME, "sas-ecm/components/FinancialItemsGrid");
	}

	@Override
	protected DataStore createDataStore(DataGridRenderContext rc) throws EvaluationException {
		return new EntityGridDataStore(rc.getDataGrid(), rc.getScreen()) {
			@Override
			protected List<? extends BaseEntity> getEntities(UIContext uiContext) {
				// The rows come from the transaction model, which is created if missing. The grid
				// therefore shows items as edited, not as saved.
				return FinancialItemsActionModel.getOrCreateTxnModel(uiContext).getModel();
			}
		};
	}
}
