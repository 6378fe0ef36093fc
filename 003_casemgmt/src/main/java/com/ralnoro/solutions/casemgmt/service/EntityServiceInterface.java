package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.FieldDefinition;
import com.ralnoro.solutions.casemgmt.exception.OptimisticLockException;
import com.ralnoro.solutions.casemgmt.domain.NaturalKey;
import com.ralnoro.solutions.casemgmt.domain.SearchField;
import com.ralnoro.solutions.casemgmt.search.SimpleSearchFilter;
import com.ralnoro.solutions.cpb.web.datagrid.GridSortInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The service of one entity type.
 */
public interface EntityServiceInterface<T extends BaseEntity> {

	/**
	 * @param checkPermissions whether only an entity that one of the signed-in user's groups may
	 *        see is returned
	 * @return the entity with that key, or null
	 */
	T getEntity(long key, boolean checkPermissions);

	/**
	 * @return the entities with those keys, in the order of the keys; keys without an entity (or
	 *         not visible) are left out
	 */
	List<T> getEntities(Collection<Long> keys, boolean checkPermissions);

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

	/**
	 * @return a new entity of the type with the next key of its sequence, not stored yet
	 */
	T createEntity();

	/**
	 * Stores the columns of the entity's live row: inserts a new entity (visible to the signed-in
	 * user's groups) or updates a stored one.
	 * @throws OptimisticLockException when the stored entity was changed since it was read
	 */
	void saveEntity(T entity) throws OptimisticLockException;

	/**
	 * @return the key of the entity with that source system and id, whoever may see it, or null
	 */
	Long getKey(NaturalKey naturalKey);

	/**
	 * @return the keys of the entities that pass the active filters, in the order of the sort
	 */
	List<Long> getOrderedKeys(List<? extends SimpleSearchFilter> filters, List<SearchField> resultFields, GridSortInfo sortInfo);

	/**
	 * @return the keys given, in the order of the sort
	 */
	List<Long> getReorderedKeys(List<Long> keys, List<SearchField> resultFields, GridSortInfo sortInfo);
}
