package com.ralnoro.solutions.casemgmt.cpb.runtime;

/**
 * The screens of a financial item; what it allows is registered also without the case-management licence.
 */
public class FinancialItemUIDefinitionType extends AppUIDefinitionType {

	/**
	 * A null entity type makes getVariableDefinitions return an empty list.
	 */
	public FinancialItemUIDefinitionType() {
		// financial items have no entity service of their own, so no fields are declared
		super(null, "GenericEntityGrid");
	}
}
