package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.solutions.casemgmt.domain.FieldDefinition;

import java.util.List;

/**
 * The search configuration.
 */
public interface SearchService {

	/**
	 * @return the fields that are not columns of an entity's live table but computed in its
	 *         &lt;NAME&gt;_VIEW
	 */
	List<FieldDefinition> getDerivedFieldDefinitions();
}
