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
 * The user groups of an entity from its &lt;TYPE&gt;_X_USER_GROUP table; those of an entity that is
 * not saved yet are the groups that may use its type, category and subcategory. The groups that may use a type, category and subcategory are those of
 * TCS_X_USER_GROUP: a row with blank lower levels grants every value below it, and a level left
 * blank in the question is met by a grant of any value of it.
 */
public class EntityConfigurationServiceImpl implements EntityConfigurationService {

	/**
	 * Same order as the codes in getUserGroups: type, category, subcategory.
	 */
	private static final String[] TCS_COLUMNS = { "type_cd", "category_cd", "subcategory_cd" };

	private final JdbcTemplate jdbcTemplate;

	public EntityConfigurationServiceImpl(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	@Override
	public List<String> getUserGroups(BaseEntity entity) {
		// An unsaved entity has no rows in its _X_USER_GROUP table, so its groups come from its
		// type, category and subcategory.
		if (!entity.isSaved()) {
			// The entity name is both table and column prefix: the name "N" gives fields such as
			// "N.N_TYPE_CD".
			String name = entity.getEntityName() + "." + entity.getEntityName();
			return new ArrayList<String>(getUserGroups(new TypeCategorySubcategory(entity.getEntityType(),
					(String) entity.getField(name + "_TYPE_CD"), (String) entity.getField(name + "_CATEGORY_CD"),
					(String) entity.getField(name + "_SUBCATEGORY_CD"))));
		}
		// The table name is the entity type's name plus "_X_USER_GROUP", for example
		// CASE_X_USER_GROUP.
		return jdbcTemplate.queryForList("select user_group_nm from "
				+ ServiceLocator.getMetadataRepositoryService().getDatabaseSchema() + "." + entity.getEntityType().name()
				+ "_X_USER_GROUP where " + entity.getEntityType().getKeyFieldName() + " = ? order by user_group_nm",
				String.class, entity.getKey());
	}

	@Override
	public Set<String> getUserGroups(TypeCategorySubcategory typeCategorySubcategory) {
		StringBuilder sql = new StringBuilder("select user_group_nm from ").append(
				ServiceLocator.getMetadataRepositoryService().getDatabaseSchema()).append(".TCS_X_USER_GROUP where entity_nm = ?");
		List<Object> args = new ArrayList<Object>();
		args.add(typeCategorySubcategory.getEntityTypeName());
		String[] codes = { typeCategorySubcategory.getTypeCode(), typeCategorySubcategory.getCategoryCode(),
				typeCategorySubcategory.getSubcategoryCode() };
		// A null code adds no condition, so a grant of any value of that level matches. A given
		// code matches rows with that code or with null, since null grants every value below. For
		// example, type "A" alone gives "and (type_cd is null or type_cd = ?)" with "A".
		for (int i = 0; i < codes.length; i++) {
			if (codes[i] != null) {
				sql.append(" and (").append(TCS_COLUMNS[i]).append(" is null or ").append(TCS_COLUMNS[i]).append(" = ?)");
				args.add(codes[i]);
			}
		}
		// Several matching rows may grant the same group; the TreeSet keeps each group once,
		// sorted by name.
		return new TreeSet<String>(jdbcTemplate.queryForList(sql.toString(), String.class, args.toArray()));
	}
}
