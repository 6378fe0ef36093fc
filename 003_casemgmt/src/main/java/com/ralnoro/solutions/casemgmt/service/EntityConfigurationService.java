package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.TypeCategorySubcategory;

import java.util.List;
import java.util.Set;

/**
 * The configuration of each entity: who may see it.
 */
public interface EntityConfigurationService {

	/**
	 * @return the user groups that may see the entity
	 */
	List<String> getUserGroups(BaseEntity entity);

	/**
	 * @return the user groups that may use the type, category and subcategory: those granted it, a
	 *         level above it or, where it leaves a level blank, a value of that level
	 */
	Set<String> getUserGroups(TypeCategorySubcategory typeCategorySubcategory);
}
