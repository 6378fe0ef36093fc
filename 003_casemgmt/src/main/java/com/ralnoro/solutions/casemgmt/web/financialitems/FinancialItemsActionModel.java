package com.ralnoro.solutions.casemgmt.web.financialitems;

import com.ralnoro.solutions.casemgmt.cpb.function.ComputeFinancialSummary;
import com.ralnoro.solutions.casemgmt.domain.Case;
import com.ralnoro.solutions.casemgmt.domain.FinancialTransactionsModel;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;

/**
 * The financial items of a page being edited: the transactions model kept in the page's UI
 * context until the page is saved.
 */
public class FinancialItemsActionModel {
	/** The UI context value holding the transactions model. */
	public static final String TXN_MODEL = FinancialItemsActionModel.class.getName() + ".txnModel";

	/** The UI context value holding the totals of the case's financial items by type. */
	public static final String FINANCIAL_SUMMARY = "TEMP.FINANCIAL_SUMMARY";

	/** Computes the totals of the case's financial items again, into the UI context. */
	public static void updateSummaryCalculations(Case caseEntity, UIContext uiContext) {
		try {
			// A failed evaluation becomes an unchecked IllegalStateException.
			uiContext.setValue(FINANCIAL_SUMMARY, new ComputeFinancialSummary().evaluate(caseEntity.getKey()));
		} catch (EvaluationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** @return the transactions model of the UI context, made empty when it has none */
	public static FinancialTransactionsModel getOrCreateTxnModel(UIContext uiContext) {
		// Anything else stored under TXN_MODEL throws ClassCastException here.
		FinancialTransactionsModel model = (FinancialTransactionsModel) uiContext.getValue(TXN_MODEL);
		if (model == null) {
			model = new FinancialTransactionsModel();
			// Stored, so later calls on the same context get this instance and its changes.
			uiContext.setValue(TXN_MODEL, model);
		}
		return model;
	}
}
