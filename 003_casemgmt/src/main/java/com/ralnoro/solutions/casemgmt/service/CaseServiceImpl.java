/*
 * Serves cases through the shared entity-service base, bound to the CASE entity type, and adds
 * writes specific to cases. A status change updates the live row and saves an event in one
 * transaction, but only when a row matched. A field update can also be copied into the data
 * objects of the case's workflow tasks, so the stored values and the workflow values stay in step.
 */
package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.solutions.casemgmt.dao.UserDefinedFieldValueDao;
import com.ralnoro.solutions.casemgmt.domain.Case;
import com.ralnoro.solutions.casemgmt.domain.EntityRelationship;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.domain.EventType;
import com.ralnoro.solutions.casemgmt.domain.FieldDefinition;
import com.ralnoro.solutions.casemgmt.util.WorkflowHelper;
import com.ralnoro.workflow.framework.client.DataObject;
import com.ralnoro.workflow.framework.client.Task;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.transaction.annotation.Transactional;

/**
 * The cases, from the CASE_LIVE table.
 */
public class CaseServiceImpl extends AbstractEntityService<Case> implements CaseService {

	public CaseServiceImpl(DataSource dataSource, UserDefinedFieldValueDao userDefinedFieldValueDao) {
		super(EntityType.CASE, dataSource, userDefinedFieldValueDao);
	}

	@Override
	protected Case newEntity() {
		return new Case();
	}

	@Override
	public Case getCase(long key, boolean checkPermissions) {
		return getEntity(key, checkPermissions);
	}

	@Override
	public List<EntityRelationship> getCasePartyRelationships(Long caseKey) {
		// Relationships come from the CASE_X_PARTY link table, with case_rk matched to the given
		// key and party_rk as the other side.
		return getRelationships("CASE_X_PARTY", "case_rk", "party_rk", caseKey);
	}

	@Override
	public void setInvestigatorUserId(long key, String investigatorUserId) {
		updateField(key, "investigator_user_id", investigatorUserId);
	}

	@Override
	@Transactional
	public boolean setCaseStatus(long key, String statusCode, boolean caseClosed, EventType eventType, String eventText) {
		// A count above zero means the case exists. Closing stamps close_dttm with the current
		// time and any other status writes null, so a reopened case loses its old close time; for
		// example, caseClosed false sets close_dttm to null.
		boolean found = jdbcTemplate.update("update " + table(entityType.getLiveTableName())
				+ " set case_status_cd = ?, close_dttm = ? where case_rk = ?", statusCode,
				caseClosed ? new Timestamp(System.currentTimeMillis()) : null, key) > 0;
		// The event is saved only for an existing case, and it runs in the same transaction as the
		// update.
		if (found) {
			eventType.createEventWithArgs(entityType.createHandleForKey(key), eventText).saveEvent();
		}
		return found;
	}

	@Override
	public boolean setOpenTimestamp(long key) {
		// The current time goes into open_dttm, and updateField's result tells whether a row
		// matched.
		return updateField(key, "open_dttm", new Timestamp(System.currentTimeMillis()));
	}

	@Override
	public boolean setReopenTimestamp(long key) {
		return updateField(key, "reopen_dttm", new Timestamp(System.currentTimeMillis()));
	}

	@Override
	@Transactional
	public void setFields(long key, Map<String, Object> values, boolean updateOperands) {
		updateFields(key, values);
		// Columns and user-defined fields are written first; the workflow pass below only mirrors
		// the same values.
		if (updateOperands) {
			Case entity = getCase(key, false);
			// Without a root task, only the stored fields change.
			Task root = ServiceLocator.getWorkflowService().getRootTask(entity);
			if (root != null) {
				// Copying the children into a new list lets the root be added without changing the
				// task's own child list.
				List<Task> tasks = new ArrayList<Task>(root.getChildren());
				tasks.add(root);
				for (Map.Entry<String, Object> value : values.entrySet()) {
					// Each qualified field name maps to a data object label. Every task that holds
					// a data object with that label gets the value, and tasks without one are
					// skipped.
					String label = WorkflowHelper.getDataObjectName(new FieldDefinition(value.getKey()));
					for (Task task : tasks) {
						DataObject dataObject = task.getDataObjects().get(label);
						if (dataObject != null) {
							dataObject.setValue(value.getValue());
						}
					}
				}
			}
		}
	}
}
