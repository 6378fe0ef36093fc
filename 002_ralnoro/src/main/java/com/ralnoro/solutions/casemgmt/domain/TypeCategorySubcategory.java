package com.ralnoro.solutions.casemgmt.domain;

import com.ralnoro.solutions.casemgmt.service.ServiceLocator;

import java.util.Locale;

/** 
 * A set of Type, Category, and Subcategory values for an Entity. The Category
 * and Subcategory properties are optional. But if the Subcategory is set, then
 * the Category must be set as well.
 */
public class TypeCategorySubcategory {
	private EntityType entityType;
	private String typeCode;
	private String categoryCode;
	private String subcategoryCode;

	/**
	 * Built once on first use of getStringRep and never reset, so changing any field after equals,
	 * hashCode or atOrAbove has run leaves the old string in use.
	 */
	private String cachedStringRep;

	// constructors
	public TypeCategorySubcategory() {
	}

	public TypeCategorySubcategory(EntityType entityType, String typeCode,
			String categoryCode, String subcategoryCode) {
		this.entityType = entityType;
		this.typeCode = typeCode;
		this.categoryCode = categoryCode;
		this.subcategoryCode = subcategoryCode;
	}

	// properties

	public EntityType getEntityType() {
		return entityType;
	}

	public void setEntityType(EntityType entityType) {
		this.entityType = entityType;
	}

	public String getEntityTypeName() {
		// Throws NullPointerException when no entity type is set, which also breaks getStringRep,
		// equals and hashCode.
		return entityType.name();
	}

	public void setEntityTypeName(String name) {
		entityType = EntityType.find(name);
	}

	public String getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(String type) {
		this.typeCode = type;
	}

	public String getCategoryCode() {
		return categoryCode;
	}

	public void setCategoryCode(String category) {
		this.categoryCode = category;
	}

	public String getSubcategoryCode() {
		return subcategoryCode;
	}

	public void setSubcategoryCode(String subcategory) {
		this.subcategoryCode = subcategory;
	}

	// utility methods

	private String getTypeRefTableKey() {
		// With a pointer tag "X" the key is "RT_X_TYPE"; the category and subcategory keys follow
		// the same shape.
		return "RT_" + getEntityType().getPointerTag() + "_TYPE";
	}

	private String getCategoryRefTableKey() {
		return "RT_" + getEntityType().getPointerTag() + "_CATEGORY";
	}

	private String getSubcategoryRefTableKey() {
		return "RT_" + getEntityType().getPointerTag() + "_SUBCATEGORY";
	}

	public String getLocalTypeName() {
		return ServiceLocator.getReferenceTableService()
				.getReferenceTableValue(getTypeRefTableKey(), getTypeCode());
	}

	public String getLocalTypeName(Locale locale) {
		return ServiceLocator.getReferenceTableService()
				.getReferenceTableValue(getTypeRefTableKey(), getTypeCode(),
						locale);
	}

	public String getLocalCategoryName() {
		return ServiceLocator.getReferenceTableService()
				.getReferenceTableValue(getCategoryRefTableKey(),
						getCategoryCode());
	}

	public String getLocalCategoryName(Locale locale) {
		return ServiceLocator.getReferenceTableService()
				.getReferenceTableValue(getCategoryRefTableKey(),
						getCategoryCode(), locale);
	}

	public String getLocalSubcategoryName() {
		return ServiceLocator.getReferenceTableService()
				.getReferenceTableValue(getSubcategoryRefTableKey(),
						getSubcategoryCode());
	}

	public String getLocalSubcategoryName(Locale locale) {
		return ServiceLocator.getReferenceTableService()
				.getReferenceTableValue(getSubcategoryRefTableKey(),
						getSubcategoryCode(), locale);
	}

	public String getStringRep() {
		if (cachedStringRep == null) {
			cachedStringRep = computeStringRep();
		}

		return cachedStringRep;
	}

	/**
	 * Yields type/typeCode[/category[/subcategory]], e.g. "CASE/T1/C2/S3"; a subcategory without a
	 * category is dropped, and a null type code prints as "null".
	 */
	private String computeStringRep() {

		String separator = "/";
		StringBuilder buffer = new StringBuilder();

		buffer.append(getEntityTypeName());
		buffer.append(separator);
		buffer.append(getTypeCode());

		if (getCategoryCode() != null) {
			buffer.append(separator);
			buffer.append(getCategoryCode());

			if (getSubcategoryCode() != null) {
				buffer.append(separator);
				buffer.append(getSubcategoryCode());
			}
		}

		return buffer.toString();
	}

	/**
	 * Determine if this object is at or above the passed object in the TCS hierarchy.
	 * Useful to know if data allowed to interact with a TCS object is in turn is allowed
	 * to interact with another TCS object. 
	 * @param other other TypeCategorySubcategory object
	 * @return true if this object is at or above (can reach) the other object.
	 */
	public boolean atOrAbove(TypeCategorySubcategory other) {
		if (other == null) {
			return false;
		}
		// The appended "/" keeps a code prefix from matching a longer sibling: "CASE/T1" reaches
		// "CASE/T1/C1" but not "CASE/T10".
		return equals(other) || other.getStringRep().startsWith(getStringRep().concat("/"));
	}

	@Override
	public int hashCode() {
		// Uses the same string as equals, so equal objects always share a hash code.
		return getStringRep().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;

		TypeCategorySubcategory other = (TypeCategorySubcategory) obj;

		// Two objects are equal when entity type and the three codes render alike, whatever the
		// cached value.
		return getStringRep().equals(other.getStringRep());
	}
}
