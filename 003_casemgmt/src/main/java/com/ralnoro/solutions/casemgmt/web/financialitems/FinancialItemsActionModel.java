package com.ralnoro.solutions.casemgmt.web.financialitems;

import com.ralnoro.solutions.casemgmt.domain.FinancialTransactionsModel;
import com.ralnoro.solutions.cpb.runtime.UIContext;

/**
 * The financial items of a page being edited: the transactions model kept in the page's UI
 * context until the page is saved.
 */
public class FinancialItemsActionModel {
	/** The UI context value holding the transactions model. */
	public static final String TXN_MODEL = FinancialItemsActionModel.class.getName() + ".txnModel";

	/** @return the transactions model of the UI context, made empty when it has none */
	public static FinancialTransactionsModel getOrCreateTxnModel(UIContext uiContext) {
		FinancialTransactionsModel model = (FinancialTransactionsModel) uiContext.getValue(TXN_MODEL);
		if (model == null) {
			model = new FinancialTransactionsModel();
			uiContext.setValue(TXN_MODEL, model);
		}
		return model;
	}
}
