package com.ralnoro.solutions.casemgmt.cpb.util;

/**
 * The names under which a UI context keeps an entity beside its fields: the entity, its field
 * definitions, whether it is saved, and the name of the page's primary entity.
 */
public enum DefaultEntityField {
	ENTITY, ENTITY_FIELD_DEFINITION_MAP, SAVED, PRIMARY_ENTITY_NAME;

	/** @return the name qualified with the prefix (e.g. CASE.ENTITY), or the bare name without one */
	public String getKey(String prefix) {
		// An enum's toString is the constant's name, so SAVED.getKey("CASE") is "CASE.SAVED" and
		// SAVED.getKey(null) is "SAVED".
		return prefix == null ? toString() : prefix + '.' + toString();
	}
}
