package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.solutions.casemgmt.domain.BaseEntity;

import java.util.List;

/**
 * The configuration of each entity: who may see it.
 */
public interface EntityConfigurationService {

	/**
	 * @return the user groups that may see the entity
	 */
	List<String> getUserGroups(BaseEntity entity);
}
