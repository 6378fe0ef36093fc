/*
 * Checks that TypeCategorySubcategory takes its names from an entity's reference tables, and that
 * the reference table service orders values by display order and filters out inactive ones. Codes
 * are the upper-cased run user, so the values inserted here are unique to the test.
 */
package com.ralnoro.solutions.casemgmt.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralnoro.solutions.casemgmt.dao.DataLayerTestBase;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;

import java.util.LinkedHashMap;
import java.util.Locale;

import org.junit.Test;

/**
 * Names of an entity's type, category and subcategory from the reference tables, through the
 * reference table service.
 */
public class TypeCategorySubcategoryTest extends DataLayerTestBase {

	@Test
	public void namesComeFromTheEntitysReferenceTablesInDisplayOrder() {
		// The retired type gets order -1 and is inactive, so it sorts first only when inactive
		// values are included.
		String code = user.toUpperCase();
		jdbc.update("insert into casemgmt.REF_TABLE_VALUE (ref_table_nm, value_cd, value_desc, display_order_no, active_flg) "
				+ "values ('RT_INCIDENT_TYPE', ?, 'Test type', 0, true), ('RT_INCIDENT_CATEGORY', ?, 'Test category', 1, true), "
				+ "('RT_INCIDENT_TYPE', ?, 'Retired type', -1, false)", code, code, code + "X");

		// The subcategory is null, so its name is null too.
		TypeCategorySubcategory tcs = new TypeCategorySubcategory(EntityType.INCIDENT, code, code, null);

		assertEquals("Test type", tcs.getLocalTypeName());
		// The stored description is returned for the German locale as well.
		assertEquals("Test category", tcs.getLocalCategoryName(Locale.GERMAN));
		assertNull(tcs.getLocalSubcategoryName());
		assertEquals("INCIDENT/" + code + "/" + code, tcs.getStringRep());

		LinkedHashMap<String, String> active = ServiceLocator.getReferenceTableService()
				.getReferenceTableValues("RT_INCIDENT_TYPE", false);
		assertEquals(code, active.keySet().iterator().next());
		// With true the retired code sorts first, so true brings inactive values in and false
		// leaves them out.
		assertEquals(code + "X", ServiceLocator.getReferenceTableService().getReferenceTableValues("RT_INCIDENT_TYPE", true)
				.keySet().iterator().next());
	}
}
