/*
 * Answers permission questions for the current user about cases, incidents, parties, reports and
 * EFiles. It combines Capability checks, the current user id and groups from SecurityUtil, and
 * entity and workflow lookups through ServiceLocator. Key-based methods load the entity and pass
 * it to the matching isEditable overload, and isEntityEditable picks among them by the handle's
 * entity type. Case editing tries capabilities first and falls back to workable workflow tasks.
 * Report editing needs a capability plus either a workable task or an open report. All methods are
 * static and keep no state of their own.
 */
package com.ralnoro.solutions.casemgmt.util;

import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.Case;
import com.ralnoro.solutions.casemgmt.domain.EFile;
import com.ralnoro.solutions.casemgmt.domain.EntityHandle;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.domain.Incident;
import com.ralnoro.solutions.casemgmt.domain.Lock;
import com.ralnoro.solutions.casemgmt.domain.Party;
import com.ralnoro.solutions.casemgmt.domain.Report;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.service.WorkflowService;
import com.ralnoro.workflow.framework.client.Task;

import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

public class EntitySecurityUtil {

	/**
	 * Private so the class is reached only through its static methods.
	 */
	private EntitySecurityUtil() {
	}

	/**
	 * Dispatches on the handle's type to the key-based check, with RR mapped to reports; a type
	 * outside the five handled falls through and returns false, so it is treated as not editable.
	 */
	public static boolean isEntityEditable(EntityHandle handle) {
		EntityType entityType = handle.getEntityType();
		long key = handle.getKey();
		if (EntityType.CASE == entityType) {
			return isCaseEditable(key);
		} else if (EntityType.INCIDENT == entityType) {
			return isIncidentEditable(key);
		} else if (EntityType.PARTY == entityType) {
			return isPartyEditable(key);
		} else if (EntityType.RR == entityType) {
			return isReportEditable(key);
		} else if (EntityType.EFILE == entityType) {
			return isEFileEditable(key);
		}
		return false;
	}

	/**
	 * Loads the case through the case service and applies isEditable(Case); a lookup that yields
	 * null ends up as false there.
	 */
	public static boolean isCaseEditable(long caseKey) {
		return isEditable(ServiceLocator.getCaseService().getCase(caseKey, true));
	}

	public static boolean isIncidentEditable(long incidentKey) {
		return isEditable(ServiceLocator.getIncidentService().getIncident(incidentKey, true));
	}

	public static boolean isPartyEditable(long partyKey) {
		return isEditable(ServiceLocator.getPartyService().getParty(partyKey, true));
	}

	public static boolean isCaseEditable(String caseKeyStr) {
		// Long.parseLong throws NumberFormatException for null, blank or non-numeric text such as
		// "12a", so the caller gets an exception rather than false.
		return isCaseEditable(Long.parseLong(caseKeyStr));
	}

	public static boolean isReportEditable(long reportKey) {
		return isEditable(ServiceLocator.getReportService().getReport(reportKey, true));
	}

	public static boolean isEFileEditable(long efileKey) {
		return isEditable(ServiceLocator.getEFileService().getEFile(efileKey, true));
	}

	public static boolean isEntityUnlockable(Lock lock) {
		if (lock == null || lock.getLockedByUserID() == null) {
			// Unlocked, nothing to unlock
			return false;
		}

		// Only the user holding the lock may unlock it, unless the current user has
		// Reassign_Any_Case, which also allows releasing a lock held by someone else.
		return lock.userHasLock(SecurityUtil.getCurrentUserId())
				|| Capability.Reassign_Any_Case.isCurrentUserCapable();
	}

	public static boolean isAccessible(BaseEntity entity) {

		// A null entity, an empty group list, or entity groups the user is in none of all give
		// false; e.g. entity groups [A, B] with user groups {B} returns true on reaching B.
		if (entity != null) {

			List<String> groups = ServiceLocator.getEntityConfigurationService().getUserGroups(entity);
			Set<String> userGroups = SecurityUtil.getCurrentUserGroups();

			for (String group : groups) {

				if (userGroups.contains(group)) {
					return true;
				}

			}

		}

		return false;
	}

	public static boolean isEditable(Case caseObj) {

		boolean editable = false;

		if (caseObj != null) {

			// The current user's id is the receiver of equals, so a case with no investigator is
			// simply not the user's own.
			boolean myCase = SecurityUtil.getCurrentUserId().equals(caseObj.getInvestigatorUserId());

			// Rules are tried in order and the first match grants editing; the closed-case rules
			// also need a non-null close timestamp, so a user holding only Edit_My_Closed_Case on
			// their own open case gets no grant here and drops to the workflow check.
			if (!editable && Capability.Edit_Any_Case_Anytime.isCurrentUserCapable()) {
				editable = true;
			}

			if (!editable && Capability.Edit_Any_Closed_Case.isCurrentUserCapable()
					&& caseObj.getCloseTimestamp() != null) {
				editable = true;
			}

			if (!editable && myCase && Capability.Edit_My_Case_Anytime.isCurrentUserCapable()) {
				editable = true;
			}

			if (!editable && myCase && Capability.Edit_My_Closed_Case.isCurrentUserCapable()
					&& caseObj.getCloseTimestamp() != null) {
				editable = true;
			}

			// Reached only when no capability rule applied; any workable task the workflow service
			// returns for this case makes it editable, and an empty or null result leaves it
			// read-only.
			if (!editable) {
				editable = CollectionUtils.isNotEmpty(ServiceLocator.getWorkflowService()
						.getWorkableTasks(caseObj));
			}

		}

		return editable;
	}

	public static boolean isEditable(Incident incident) {
		// Depends only on the Edit_Incident capability; the incident's own state is not inspected.
		return Capability.Edit_Incident.isCurrentUserCapable();
	}

	public static boolean isEditable(Party party) {
		return Capability.Edit_Party.isCurrentUserCapable();
	}

	public static boolean isEditable(Report report) {

		if (!Capability.Edit_Report.isCurrentUserCapable()) {
			return false;
		}

		// The user has the capability to edit a report but also now need to
		// verify that the report has a currently workable task for the
		// current user if the report is enrolled in a workflow --
		// otherwise, if the report is not in a workflow, then it is
		// editable as long as it is open.
		WorkflowService wfService = ServiceLocator.getWorkflowService();
		Task root = wfService.getRootTask(report);
		// The root task decides the branch: with a root, only workable tasks under it count and
		// the open state is ignored; without one, the report's open state decides.
		boolean hasWorkflow = root != null;
		if (hasWorkflow) {
			return !CollectionUtils.isEmpty(wfService.getWorkableTasks(root));
		}

		return report.isOpen();
	}

	public static boolean isEditable(EFile eFile) {
		return Capability.Edit_EFile.isCurrentUserCapable();
	}

	public static boolean isReassignable(Case caseObj) {

		// Reassign_Any_Case alone is enough; Reassign_My_Case also needs the current user to be
		// the case's investigator.
		boolean reassignAnyCase = Capability.Reassign_Any_Case.isCurrentUserCapable();
		boolean reassignMyCase = Capability.Reassign_My_Case.isCurrentUserCapable();

		return reassignAnyCase
				|| (reassignMyCase && SecurityUtil.getCurrentUserId().equals(caseObj.getInvestigatorUserId()));
	}

	public static boolean isReassignable(Incident incident) {
		// When the configured flag is false any user may reassign an incident; when true, the
		// Edit_Incident capability decides through isEditable(Incident).
		return ServiceLocator.getMetadataRepositoryService()
				.getIncidentRequiresEditCapabilityToLockOrReassign() ? isEditable(incident) : true;
	}

}
