package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.FieldDefinition;
import com.ralnoro.solutions.cpb.docs.FunctionArgument;
import com.ralnoro.solutions.cpb.docs.FunctionArguments;
import com.ralnoro.solutions.cpb.docs.FunctionDescription;
import com.ralnoro.solutions.cpb.docs.FunctionExample;
import com.ralnoro.solutions.cpb.docs.FunctionExamples;
import com.ralnoro.solutions.cpb.docs.FunctionReturnType;
import com.ralnoro.solutions.cpb.expr.function.Function;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The rows are built from the values of the table's fields as the entity service loads them: a field with
 * several rows holds the list of its values, a field with one row its value.
 */
@FunctionDescription("Returns the rows of a user-defined table of a stored entity, one map per row from the qualified field names (e.g. X_ACCOUNT.X_ACCOUNT_ID) to their values.")
@FunctionReturnType("List")
@FunctionArguments({ @FunctionArgument(name = "objectName", type = "String", description = "CASE, INCIDENT, PARTY, RR or EFILE."),
		@FunctionArgument(name = "key", type = "Long", description = "The key of the entity."),
		@FunctionArgument(name = "tableName", type = "String", description = "The user-defined table, e.g. X_ACCOUNT.") })
@FunctionExamples(@FunctionExample(description = "Shows the accounts of the report the case filed.", code = "  <datastore data=\"GetGenericDataAsMapList('RR', TEMP.RR_RK, 'X_ACCOUNT')\" />\n"))
public class GetGenericDataAsMapList extends Function {
	private static final Logger LOGGER = Logger.getLogger(GetGenericDataAsMapList.class);

	@Override
	public Object evaluate(Object... args) throws EvaluationException {
		if (args == null || args.length != getArgumentCount()) {
			throw new EvaluationException("GetGenericDataAsMapList requires 3 parameters, the entity type name, its key and the table name");
		}
		List<Map<String, Object>> rows = getRows(args[0], args[1], args[2]);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%d rows of %s of %s %s", rows.size(), args[2], args[0], args[1]));
		}
		return rows;
	}

	public int getArgumentCount() {
		return 3;
	}

	/** @return the rows of the user-defined table of the entity that the user may see (none when there is no such entity) */
	static List<Map<String, Object>> getRows(Object objectName, Object key, Object tableName) throws EvaluationException {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		Long entityKey = FunctionSupport.toLong(key);
		// The result is an empty list, not null, for a null key or a missing entity, so callers
		// can always iterate it.
		BaseEntity entity = entityKey == null ? null : FunctionSupport.toEntityType(objectName).getService().getEntity(entityKey.longValue(), true);
		if (entity == null) {
			return rows;
		}
		for (Map.Entry<FieldDefinition, Object> field : entity.getFieldMap().entrySet()) {
			// The table name is matched ignoring case, so 'x_account' finds X_ACCOUNT fields. The
			// map keys are always the definitions' own qualified names.
			if (field.getKey().getTableName().equalsIgnoreCase(String.valueOf(tableName))) {
				List<Object> values = FunctionSupport.toList(field.getValue());
				// This turns columns into rows. X_ID [1, 2] with X_NM [a] gives {X_ID=1, X_NM=a}
				// and {X_ID=2}. The row count is that of the longest column.
				for (int i = 0; i < values.size(); i++) {
					if (i == rows.size()) {
						rows.add(new HashMap<String, Object>());
					}
					rows.get(i).put(field.getKey().getQualifiedFieldName(), values.get(i));
				}
			}
		}
		return rows;
	}

	/** @return the rows that pass the filter FIELD=VALUE (numbers compared by value); a blank filter passes all */
	static List<Map<String, Object>> filter(List<Map<String, Object>> rows, String tableName, Object filter) {
		// A null or blank filter, or one without '=', returns the list it was given, not a copy.
		String text = filter == null ? "" : filter.toString();
		if (text.indexOf('=') < 0) {
			return rows;
		}
		// The text is split at the first '=' only, so 'A=b=c' compares field A with "b=c".
		String field = FunctionSupport.qualify(tableName, text.substring(0, text.indexOf('=')).trim());
		String wanted = text.substring(text.indexOf('=') + 1).trim();
		List<Map<String, Object>> kept = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : rows) {
			Object value = row.get(field);
			try {
				// Numbers are compared through BigDecimal, so a value 5 matches '5.00'. Everything
				// else is compared as text through String.valueOf. A row without the field
				// therefore matches only the text 'null'.
				if (value instanceof Number ? new BigDecimal(value.toString()).compareTo(new BigDecimal(wanted)) == 0
						: wanted.equals(String.valueOf(value))) {
					kept.add(row);
				}
			} catch (NumberFormatException e) {
				// a text never equals a number
			}
		}
		return kept;
	}

	/** @return the table part of a qualified field name */
	static String tableOf(Object fieldName) {
		String name = String.valueOf(fieldName);
		// A name without a dot is taken whole as the table.
		return name.indexOf('.') < 0 ? name : name.substring(0, name.indexOf('.'));
	}
}
