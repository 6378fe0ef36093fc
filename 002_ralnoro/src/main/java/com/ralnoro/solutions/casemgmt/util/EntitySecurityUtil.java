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

/**
 * Provides utility methods that check various security-related aspects about specified entities.
 * 
 */
public class EntitySecurityUtil
{
	private EntitySecurityUtil()
	{
	}

    /**
     * Any entity type not listed here is never editable.
     */
    public static boolean isEntityEditable(EntityHandle handle)
	{
	    EntityType entityType = handle.getEntityType();
	    long key = handle.getKey();

	    if (EntityType.CASE == entityType)
	    {
	        return isCaseEditable(key);
	    }
	    else if (EntityType.INCIDENT == entityType)
	    {
	        return isIncidentEditable(key);
	    }
	    else if (EntityType.PARTY == entityType)
	    {
	        return isPartyEditable(key);
	    }
	    else if (EntityType.RR == entityType)
	    {
	        return isReportEditable(key);
	    }
	    else if (EntityType.EFILE == entityType)
	    {
	        return isEFileEditable(key);
	    }
	    else
	    {
	        return false;
	    }
	}

	public static boolean isCaseEditable(long caseKey)
	{
		final Case caseObj = ServiceLocator.getCaseService().getCase(caseKey, true);
		
		return isEditable(caseObj);
	}

	public static boolean isIncidentEditable(long incidentKey)
	{
		final Incident incident = ServiceLocator.getIncidentService().getIncident(incidentKey, true);
		
		return isEditable(incident);
	}
	
	public static boolean isPartyEditable(long partyKey)
	{
		final Party party = ServiceLocator.getPartyService().getParty(partyKey, true);
		
		return isEditable(party);
	}

	public static boolean isCaseEditable(String caseKeyStr)
	{
		final long caseKey = Long.parseLong(caseKeyStr);

		return isCaseEditable(caseKey);
	}

	public static boolean isReportEditable(long reportKey)
	{
		final Report report = ServiceLocator.getReportService().getReport(reportKey, true);
		
		return isEditable(report);
	}

	public static boolean isEFileEditable(long efileKey)
	{
		final EFile efile = ServiceLocator.getEFileService().getEFile(efileKey, true);
	        
		return isEditable(efile);
	}

	public static boolean isEntityUnlockable(Lock lock)
	{
	    if (lock == null || lock.getLockedByUserID() == null)
	    {
	        return false;
	    }
	    else
	    {
	        final String currentUserID = SecurityUtil.getCurrentUserId();

	        // Lock holders and users with Reassign_Any_Case may unlock. A null lock, or one with
	        // no user, is never unlockable.
	        return lock.userHasLock(currentUserID) || Capability.Reassign_Any_Case.isCurrentUserCapable();
	    }
	}
	
	public static boolean isAccessible(BaseEntity entity)
	{
		boolean result = false;
		if (null != entity)
		{
			List<String> groups = ServiceLocator.getEntityConfigurationService().getUserGroups(entity);
			Set<String> userGroups = SecurityUtil.getCurrentUserGroups();
			// Access needs at least one shared group. An empty group list from the configuration
			// gives false.
			for (String group : groups)
			{
				if (userGroups.contains(group))
				{
					result = true;
					break;
				}
			}
		}
		return result;
	}

    public static boolean isEditable(Case caseObj)
	{
		boolean editable = false;

		if (caseObj != null)
		{
		    // Capabilities are checked from broadest to narrowest. Each check runs only while
		    // still not editable, and the workflow task lookup is the last, remote fallback.
		    boolean myCase = SecurityUtil.getCurrentUserId().equals(caseObj.getInvestigatorUserId());

		    if (!editable && Capability.Edit_Any_Case_Anytime.isCurrentUserCapable()) // user has capability to edit any case, anytime
		    {
		        editable = true;
		    }
		    if (!editable && Capability.Edit_Any_Closed_Case.isCurrentUserCapable() && caseObj.getCloseTimestamp() != null) // user has capability to edit any closed case
		    {
		        editable = true;
		    }
		    if (!editable && myCase && Capability.Edit_My_Case_Anytime.isCurrentUserCapable())
		    {
		        editable = true;
		    }
		    if (!editable && myCase && Capability.Edit_My_Closed_Case.isCurrentUserCapable() && caseObj.getCloseTimestamp() != null)
		    {
		        editable = true;
		    }

			if (!editable)
			{
				editable = CollectionUtils.isNotEmpty(ServiceLocator.getWorkflowService().getWorkableTasks(caseObj));
			}

		}
		return editable;
	}

	public static boolean isEditable(Incident incident)
    {
        return Capability.Edit_Incident.isCurrentUserCapable();
    }

	public static boolean isEditable(Party party)
	{
		return Capability.Edit_Party.isCurrentUserCapable();
	}

	public static boolean isEditable(Report report)
    {
	    boolean editable = false;

	    if (Capability.Edit_Report.isCurrentUserCapable())
	    {
	        final WorkflowService wfService = ServiceLocator.getWorkflowService();
	        final Task root = wfService.getRootTask(report);
	        final boolean hasWorkflow = root != null;

            if (hasWorkflow)
            {
                // With a workflow, workable tasks decide editability. Without one, the report must
                // be open. Either way Edit_Report is required first.
                editable = !CollectionUtils.isEmpty(wfService.getWorkableTasks(root));
            }
            else
            {
                editable = report.isOpen();
            }
	    }

        return editable;
    }

	public static boolean isEditable(EFile eFile)
	{
		return Capability.Edit_EFile.isCurrentUserCapable();
	}

	public static boolean isReassignable(Case caseObj)
	{
		final boolean reassignAnyCase = Capability.Reassign_Any_Case.isCurrentUserCapable();
		final boolean reassignMyCase = Capability.Reassign_My_Case.isCurrentUserCapable();

		// caseObj must be non-null only when the current user lacks Reassign_Any_Case.
		return ((reassignAnyCase) || (reassignMyCase && SecurityUtil.getCurrentUserId().equals(caseObj.getInvestigatorUserId())));
	}
}
