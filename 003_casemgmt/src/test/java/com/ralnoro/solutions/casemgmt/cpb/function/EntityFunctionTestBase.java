package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.domain.BaseEntity;

import java.util.Map;

/**
 * The functions over stored entities, each looked up by name through an expression evaluated in the web UI
 * context of a case screen, on rows each test stores.
 */
public abstract class EntityFunctionTestBase extends SignedInFunctionTestBase {
	/** Puts the entity in the context as a screen of it holds it: its fields under their names, and its SAVED flag. */
	protected void putInContext(BaseEntity entity) {
		// Each field is set under the name getAllFields gives it.
		for (Map.Entry<String, Object> field : entity.getAllFields().entrySet()) {
			context.setValue(field.getKey(), field.getValue());
		}
		// IsEntitySaved reads this <entity>.SAVED value.
		context.setValue(entity.getEntityName() + ".SAVED", Boolean.valueOf(entity.isSaved()));
	}

	/** Stores a value of a user-defined field of the entity's current version. */
	protected void udf(String type, long key, String table, String field, int rowNo, Object value) {
		// Numbers go to the NUM table and everything else to the CHAR table. The rk and
		// valid_from_dttm are copied from the LIVE row, so the entity must already be stored; for
		// a key with no LIVE row nothing is inserted.
		jdbc.update("insert into casemgmt." + type + "_UDF_" + (value instanceof Number ? "NUM" : "CHAR") + "_VALUE select "
				+ type + "_rk, valid_from_dttm, ?, ?, ?, ? from casemgmt." + type + "_LIVE where " + type + "_rk = ?", table,
				field, rowNo, value, key);
	}

	protected void udfDef(String type, String table, String field, String fieldType) {
		// With on conflict do nothing, defining the same field again in each set-up does not fail.
		jdbc.update("insert into casemgmt.UDF_DEF values (?, ?, ?, ?, null) on conflict do nothing", type, table, field, fieldType);
	}
}
