package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.FieldDefinition;

import java.util.Map;

/**
 * The service of one entity type.
 */
public interface EntityServiceInterface<T extends BaseEntity> {

	/**
	 * @return the static columns of the entity's table, each definition (with its type) keyed by
	 *         itself
	 */
	Map<FieldDefinition, FieldDefinition> getStaticFieldDefinitionMap();

	/**
	 * @return the user-defined fields of the entity, each definition (with its type) keyed by
	 *         itself
	 */
	Map<FieldDefinition, FieldDefinition> getUserDefinedFieldDefinitionMap();
}
