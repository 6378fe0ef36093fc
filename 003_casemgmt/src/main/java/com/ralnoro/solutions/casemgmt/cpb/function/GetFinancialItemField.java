/*
 * Plugs the financial item entity type into AbstractGetEntityField and supplies the lookup that
 * loads a financial item by key from the financial item service. This lets the base class's shared
 * field-reading logic apply to financial items.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;

@FunctionDescription("Returns a field of the financial item with the given key (null when there is none).")
@FunctionReturnType("Object")
@FunctionArguments({ @FunctionArgument(name = "key", type = "Long", description = "The key of the financial item."),
		@FunctionArgument(name = "fieldName", type = "String", description = "The field, e.g. TRANSACTION_AMT.") })
@FunctionExamples(@FunctionExample(description = "Shows the amount of a financial item.", code = "  <set name=\"TEMP.AMOUNT\" value=\"GetFinancialItemField(TEMP.FINANCIAL_ITEM_RK, 'TRANSACTION_AMT')\" />\n"))
public class GetFinancialItemField extends AbstractGetEntityField {
	public GetFinancialItemField() {
		super(EntityType.FINANCIAL_ITEM);
	}

	// Overrides getEntity so that the key is resolved through the financial item service's
	// getFinancialItem.
	@Override
	protected BaseEntity getEntity(long key) {
		return ServiceLocator.getFinancialItemService().getFinancialItem(key);
	}
}
