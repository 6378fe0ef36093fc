package com.ralnoro.solutions.casemgmt.domain;

/**
 * The financial items of a case being edited and their changes.
 */
public class FinancialTransactionsModel extends AbstractTransactionsModel<FinancialItem> {
}
