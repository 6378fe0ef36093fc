package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.cpb.function.custom.IsDocumentAttached;
import com.ralnoro.solutions.casemgmt.cpb.function.search.GetSearchKeys;
import com.ralnoro.solutions.casemgmt.cpb.function.search.QueryAnd;
import com.ralnoro.solutions.casemgmt.cpb.function.search.QueryEquals;
import com.ralnoro.solutions.casemgmt.cpb.function.search.QueryIn;
import com.ralnoro.solutions.casemgmt.cpb.function.search.QueryLike;
import com.ralnoro.solutions.casemgmt.cpb.function.search.QueryNotEquals;
import com.ralnoro.solutions.casemgmt.cpb.function.search.QueryNull;
import com.ralnoro.solutions.casemgmt.cpb.function.search.QueryOr;
import com.ralnoro.solutions.casemgmt.cpb.function.search.QueryRange;
import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.cpb.expr.function.Function;

import java.util.Map;

/**
 * The functions over stored entities, each looked up by name through an expression evaluated in the web UI
 * context of a case screen, on rows each test stores.
 */
public abstract class EntityFunctionTestBase extends SignedInFunctionTestBase {
	static final Function[] FUNCTIONS = { new ComputeFinancialSummary(), new CreateQueryFilter(), new FilterEntityList(),
			new GetAttachments(), new GetCaseField(), new GetCaseParties(), new GetCasePartiesMultiple(),
			new GetCaseSubjectRelationships(), new GetEFileField(), new GetEFileReports(), new GetEntities(),
			new GetEntityListAsMapList(), new GetFilteredGenericDataEntryValue(), new GetFilteredGenericDataLabelValues(),
			new GetFilteredGenericDataTypeAheadItems(), new GetFilteredParentGenericEntityTableKeys(),
			new GetFinancialItemField(), new GetGenericDataEntryValue(), new GetIncidentField(), new GetIncidentIdsForCase(),
			new GetIncidentKeysForCase(), new GetInstitutionField(), new GetGenericDataAsMapList(), new GetNextCaseKey(),
			new GetNextIncidentKey(), new GetNextPartyKey(), new GetObjectTypeId(), new GetParentGenericEntityTableKeys(),
			new GetPartyField(), new GetRelationshipsToParty(), new GetReportField(), new GetReportParentSubjects(),
			new GetSearchKeys(), new GetUnassignedIncidents(), new IsDocumentAttached(), new IsEntitySaved(),
			new IsIDSourceSystemUnique(), new IsInstitutionUsedAlready(), new IsReportTypeOpenAlready(),
			new IsRequiredGenericEntityTableNotEmpty(), new QueryAnd(), new QueryEquals(), new QueryIn(), new QueryLike(),
			new QueryNotEquals(), new QueryNull(), new QueryOr(), new QueryRange(), new SetRelationshipsToParty(),
			new WillGenericEntityGridRowBeUnique() };

	/** Puts the entity in the context as a screen of it holds it: its fields under their names, and its SAVED flag. */
	protected void putInContext(BaseEntity entity) {
		for (Map.Entry<String, Object> field : entity.getAllFields().entrySet()) {
			context.setValue(field.getKey(), field.getValue());
		}
		context.setValue(entity.getEntityName() + ".SAVED", Boolean.valueOf(entity.isSaved()));
	}

	/** Stores a value of a user-defined field of the entity's current version. */
	protected void udf(String type, long key, String table, String field, int rowNo, Object value) {
		jdbc.update("insert into casemgmt." + type + "_UDF_" + (value instanceof Number ? "NUM" : "CHAR") + "_VALUE select "
				+ type + "_rk, valid_from_dttm, ?, ?, ?, ? from casemgmt." + type + "_LIVE where " + type + "_rk = ?", table,
				field, rowNo, value, key);
	}

	protected void udfDef(String type, String table, String field, String fieldType) {
		jdbc.update("insert into casemgmt.UDF_DEF values (?, ?, ?, ?, null) on conflict do nothing", type, table, field, fieldType);
	}
}
