package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.TypeCategorySubcategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The user groups of an entity from its &lt;TYPE&gt;_X_USER_GROUP table; an entity that is not
 * saved yet has none. The groups that may use a type, category and subcategory are those of
 * TCS_X_USER_GROUP: a row with blank lower levels grants every value below it.
 */
public class EntityConfigurationServiceImpl implements EntityConfigurationService {

	private final JdbcTemplate jdbcTemplate;

	public EntityConfigurationServiceImpl(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	@Override
	public List<String> getUserGroups(BaseEntity entity) {
		if (!entity.isSaved()) {
			return new ArrayList<String>();
		}
		return jdbcTemplate.queryForList("select user_group_nm from "
				+ ServiceLocator.getMetadataRepositoryService().getDatabaseSchema() + "." + entity.getEntityType().name()
				+ "_X_USER_GROUP where " + entity.getEntityType().getKeyFieldName() + " = ? order by user_group_nm",
				String.class, entity.getKey());
	}

	@Override
	public Set<String> getUserGroups(TypeCategorySubcategory typeCategorySubcategory) {
		return new TreeSet<String>(jdbcTemplate.queryForList("select user_group_nm from "
				+ ServiceLocator.getMetadataRepositoryService().getDatabaseSchema() + ".TCS_X_USER_GROUP where entity_nm = ?"
				+ " and (type_cd is null or type_cd = ?) and (category_cd is null or category_cd = ?)"
				+ " and (subcategory_cd is null or subcategory_cd = ?)", String.class,
				typeCategorySubcategory.getEntityTypeName(), typeCategorySubcategory.getTypeCode(),
				typeCategorySubcategory.getCategoryCode(), typeCategorySubcategory.getSubcategoryCode()));
	}
}
