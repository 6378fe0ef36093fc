package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.domain.TypeCategorySubcategory;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.util.SecurityUtil;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * The base of the functions that offer the codes of an entity's type, category or subcategory
 * reference table (RT_&lt;entity&gt;_TYPE, _CATEGORY, _SUBCATEGORY) that the signed-in user may use:
 * those whose type, category and subcategory a group of the user is granted.
 */
public abstract class AbstractSecurityFilteredLabelValues extends Function {

	/**
	 * The level offered is LEVELS[args.length - 1]. One argument gives TYPE, two give CATEGORY and
	 * three give SUBCATEGORY, so only 1 to 3 arguments fit this array.
	 */
	private static final String[] LEVELS = { "TYPE", "CATEGORY", "SUBCATEGORY" };

	/**
	 * @param args the entity type's name, then the codes of the levels above the one offered
	 * @return the usable codes with their texts, in the table's order
	 */
	protected LinkedHashMap<String, String> getLabelValues(Object... args) throws EvaluationException {
		EntityType entityType = EntityType.find(String.valueOf(args[0]));
		if (entityType == null) {
			throw new EvaluationException(getClass().getSimpleName() + ": there is no entity type " + args[0]);
		}
		Set<String> userGroups = SecurityUtil.getCurrentUserGroups();
		LinkedHashMap<String, String> values = ServiceLocator.getReferenceTableService().getReferenceTableValues(
				"RT_" + entityType.getPointerTag() + "_" + LEVELS[args.length - 1], false);
		// Holds the fixed codes of the upper levels, then each candidate code at index args.length
		// - 1. Levels below the one offered stay null.
		String[] codes = new String[LEVELS.length];
		for (int i = 1; i < args.length; i++) {
			codes[i - 1] = args[i] == null ? null : args[i].toString();
		}
		// Removing through the iterator is the only way to drop entries while walking the key set
		// without a ConcurrentModificationException.
		for (Iterator<String> code = values.keySet().iterator(); code.hasNext();) {
			codes[args.length - 1] = code.next();
			// A code is kept when at least one group of the user is granted its type, category and
			// subcategory.
			if (Collections.disjoint(userGroups, ServiceLocator.getEntityConfigurationService().getUserGroups(
					new TypeCategorySubcategory(entityType, codes[0], codes[1], codes[2])))) {
				code.remove();
			}
		}
		return values;
	}
}
