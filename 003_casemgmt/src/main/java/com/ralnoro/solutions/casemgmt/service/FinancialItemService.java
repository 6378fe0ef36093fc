package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.Case;
import com.ralnoro.solutions.casemgmt.domain.FinancialItem;
import com.ralnoro.solutions.casemgmt.domain.Incident;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The financial items (transactions) of the incidents and cases, and the financial institutions
 * they name.
 */
public interface FinancialItemService {

	/**
	 * @return the financial item with that key, or null
	 */
	FinancialItem getFinancialItem(long key);

	/**
	 * @return the financial items of the incident or case, in the order of their keys
	 */
	List<FinancialItem> getFinancialItems(BaseEntity owner);

	/**
	 * @return the fields of the institution ("INSTITUTION.&lt;COLUMN&gt;" to value), or null when
	 *         there is no institution with that key
	 */
	Map<String, Object> getInstitution(long institutionKey);

	/**
	 * @return the key of each institution to its name, in the order of the names
	 */
	LinkedHashMap<String, String> getInstitutionValues();

	/**
	 * Gives the incident's items to the case as well (their CASE_RK).
	 * @return the items, now of the case
	 */
	List<FinancialItem> copyFinancialItemsToCase(Incident incident, Case caseEntity, List<FinancialItem> items);
}
