package com.ralnoro.solutions.casemgmt.web.cases;

import org.apache.struts.action.ActionForm;

/**
 * The relationship details dialog of a party in a party relationship grid: the grid's store and
 * UI context, the dialog's screen, the party, and the user-defined table (with its party key
 * field) holding the details rows.
 */
public class EnhancedPartyRelationshipForm extends ActionForm {
	private static final long serialVersionUID = 1L;

	private String storeName;
	private String parentUiContextId;
	private String dialogScreenId;
	/**
	 * A null party finds no row, so every details field of the dialog starts as null.
	 */
	private Long partyKey;
	/**
	 * Joined with partyKeyField as udfTable.partyKeyField to find the party keys; every context
	 * value under "udfTable." is reduced to the party's row.
	 */
	private String udfTable;
	private String partyKeyField;

	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	public String getParentUiContextId() {
		return parentUiContextId;
	}

	public void setParentUiContextId(String parentUiContextId) {
		this.parentUiContextId = parentUiContextId;
	}

	public String getDialogScreenId() {
		return dialogScreenId;
	}

	public void setDialogScreenId(String dialogScreenId) {
		this.dialogScreenId = dialogScreenId;
	}

	public Long getPartyKey() {
		return partyKey;
	}

	public void setPartyKey(Long partyKey) {
		this.partyKey = partyKey;
	}

	public String getUdfTable() {
		return udfTable;
	}

	public void setUdfTable(String udfTable) {
		this.udfTable = udfTable;
	}

	public String getPartyKeyField() {
		return partyKeyField;
	}

	public void setPartyKeyField(String partyKeyField) {
		this.partyKeyField = partyKeyField;
	}
}
