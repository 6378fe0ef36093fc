package com.ralnoro.solutions.casemgmt.cpb.component.relationship;

import com.ralnoro.solutions.cpb.runtime.FieldParameters;

import java.util.HashMap;
import java.util.Map;

/**
 * What a relationship grid was drawn with, kept in its UI context for the dialogs it opens: the
 * reference tables named by its parameters (or the default tables).
 */
public class RelationshipGridState {

	private static final Map<String, String> DEFAULT_TABLES = new HashMap<String, String>();
	static {
		DEFAULT_TABLES.put("sourceSystemCdTable", "RT_SOURCE_SYSTEM");
		DEFAULT_TABLES.put("incidentTypeTable", "RT_INCIDENT_TYPE");
		DEFAULT_TABLES.put("partyTypeTable", "RT_PARTY_TYPE");
		DEFAULT_TABLES.put("partyCategoryTable", "RT_PARTY_CATEGORY");
		DEFAULT_TABLES.put("partySubcategoryTable", "RT_PARTY_SUBCATEGORY");
	}

	/**
	 * Starts as a copy of the defaults, so the puts below fill this map and never change the
	 * shared static one.
	 */
	private final Map<String, String> referenceTables = new HashMap<String, String>(DEFAULT_TABLES);

	public RelationshipGridState(FieldParameters params) {
		// Only the five default keys are read from the parameters, so getReferenceTable gives null
		// for any other name.
		for (String key : DEFAULT_TABLES.keySet()) {
			// A key the parameters leave out keeps its default table.
			referenceTables.put(key, params.getStringValue(key, DEFAULT_TABLES.get(key)));
		}
	}

	/** The reference table given under the parameter name (e.g. "incidentTypeTable"), or its default. */
	public String getReferenceTable(String key) {
		return referenceTables.get(key);
	}
}
