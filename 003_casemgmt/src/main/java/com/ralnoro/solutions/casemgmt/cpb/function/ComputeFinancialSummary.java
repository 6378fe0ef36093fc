/*
 * Expression function that totals a case's financial item amounts by item type code. It converts
 * the key, loads the case through the case service and fetches its financial items. It adds each
 * TRANSACTION_AMT into a TreeMap under its FINANCIAL_ITEM_TYPE_CD, so the returned map is sorted
 * by the code text.
 */
package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.domain.Case;
import com.ralnoro.solutions.casemgmt.domain.FinancialItem;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

@FunctionDescription("Sums the amounts of the financial items of the case (if the user may see it) by item type: type code to total, in code order.")
@FunctionReturnType("Map")
@FunctionArguments({ @FunctionArgument(name = "caseKey", type = "Long", description = "The key of the case.") })
@FunctionExamples(@FunctionExample(description = "Shows the totals of the case.", code = "  <set name=\"TEMP.FINANCIAL_SUMMARY\" value=\"ComputeFinancialSummary(CASE.CASE_RK)\" />\n"))
public class ComputeFinancialSummary extends Function {
	private static final Logger LOGGER = Logger.getLogger(ComputeFinancialSummary.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("ComputeFinancialSummary requires 1 parameter, the case key");
		}
		Long key = FunctionSupport.toLong(args[0]);
		// A null or blank key, or a case the service does not return, leaves the item list empty
		// and the result an empty map.
		Case caseEntity = key == null ? null : ServiceLocator.getCaseService().getCase(key.longValue(), true);
		Map<String, Double> summary = new TreeMap<String, Double>();
		for (FinancialItem item : caseEntity == null ? new ArrayList<FinancialItem>()
				: ServiceLocator.getFinancialItemService().getFinancialItems(caseEntity)) {
			// String.valueOf makes a missing type code the key "null", so such items are totalled
			// together under it rather than dropped.
			String type = String.valueOf(item.getField("FINANCIAL_ITEM.FINANCIAL_ITEM_TYPE_CD"));
			Number amount = (Number) item.getField("FINANCIAL_ITEM.TRANSACTION_AMT");
			// A missing amount adds 0, so its type still appears in the map. Example: items A 100,
			// A 50.5 and B with no amount give {A=150.5, B=0.0}.
			summary.put(type, Double.valueOf((summary.containsKey(type) ? summary.get(type).doubleValue() : 0)
					+ (amount == null ? 0 : amount.doubleValue())));
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Financial summary of case %s: %s", args[0], summary));
		}
		return summary;
	}

	public int getArgumentCount() {
		return 1;
	}
}
