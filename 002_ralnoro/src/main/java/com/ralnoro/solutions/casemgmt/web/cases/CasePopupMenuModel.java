/*
 * Builds the right-click menu for one case, given the case key as a string. It loads the case and
 * its current lock once, then uses them with the user's capabilities to decide which items appear
 * and which are enabled. View, edit, lock and unlock items link to Case.do with the key, while
 * reassign, attachments and print items call CaseList JavaScript functions. Items are added in
 * display order, with separators between groups and a debug item only in development mode.
 */
package com.ralnoro.solutions.casemgmt.web.cases;

import com.ralnoro.solutions.casemgmt.domain.AppObjectTypes;
import com.ralnoro.solutions.casemgmt.domain.Case;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.domain.Lock;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.util.Capability;
import com.ralnoro.solutions.casemgmt.util.EntitySecurityUtil;
import com.ralnoro.solutions.casemgmt.util.EventSubscriptionUtil;
import com.ralnoro.solutions.casemgmt.util.SecurityUtil;
import com.ralnoro.solutions.casemgmt.web.menu.AbstractPopupMenuModel;
import com.ralnoro.solutions.casemgmt.web.menu.MenuAction;
import com.ralnoro.solutions.casemgmt.web.util.ViewMode;
import com.ralnoro.solutions.casemgmt.web.util.WebConstants;
import com.ralnoro.solutions.casemgmt.web.util.WindowLayout;
import com.ralnoro.solutions.cpb.menu.MenuItem;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * CasePopupMenuModel is used by the dynamic popup menu infrastructure.  It is built (with proper security) for
 * case specific actions.
 */
public class CasePopupMenuModel extends AbstractPopupMenuModel implements WebConstants 
{
	@SuppressWarnings("deprecation")
	@Override
	public List<MenuItem> getModel(HttpServletRequest request, String key)
	{
		List<MenuItem> model = new ArrayList<MenuItem>();
		// The key must parse as a long, or Long.parseLong throws NumberFormatException before any
		// item is built.
		Case caseObj = ServiceLocator.getCaseService().getCase(Long.parseLong(key), true);
		
		// The lock is read once and shared by the edit, lock and unlock items, so all three
		// reflect the same lock state.
		Lock lock = ServiceLocator.getLockService().getCurrentLock(caseObj.getCaseRk().longValue(), EntityType.CASE);
		
		boolean reassignAnyCase = Capability.Reassign_Any_Case.isCurrentUserCapable();
		boolean reassignMyCase = Capability.Reassign_My_Case.isCurrentUserCapable();
		boolean reassignThisCase = EntitySecurityUtil.isReassignable(caseObj);
		boolean subscribeToAnyCase = Capability.Subscribe_to_Any_Case.isCurrentUserCapable();
		
		model.add(MenuAction.CASE_VIEW.createMenuItem("Case.do?key=" + key + "&windowLayout=" + WindowLayout.MAIN_DIALOG, 
				null, request, false));

		// Edit is enabled only if the case is editable and it is either unlocked or locked by the
		// current user. For example, if user A holds the lock, user B sees Edit disabled.
		model.add(MenuAction.CASE_EDIT.createMenuItem("Case.do?viewMode=" + ViewMode.EDITABLE + "&key=" + key + "&windowLayout=" + WindowLayout.MAIN_DIALOG, 
				null, request,
				false, EntitySecurityUtil.isEditable(caseObj) && (!lock.isAlreadyLocked() || lock.userHasLock(SecurityUtil.getCurrentUserId()))));

		// Lock is enabled only while nobody holds a lock. Unlock, below, needs an existing lock
		// the user may break, so the two are never enabled together.
		model.add(MenuAction.ENTITY_LOCK.createMenuItem("Case.do?command=lock&key=" + key,
				null, request,
				false, !lock.isAlreadyLocked()));
		
		model.add(MenuAction.ENTITY_UNLOCK.createMenuItem("Case.do?command=forceUnlock&key=" + key,
				null, request,
				false, lock.isAlreadyLocked() && EntitySecurityUtil.isEntityUnlockable(lock)));

		// Either reassign capability makes the item appear, but whether it is enabled depends on
		// reassignThisCase for this particular case.
		if (reassignAnyCase || reassignMyCase)
		{
			model.add(MenuAction.CASE_REASSIGN.createMenuItem(null, 
					"javascript:CaseList.reassignCase(" + key + ");",
					request, false, reassignThisCase));
		}
		
		// The subscription link is added to the model by the helper, so it sits before the
		// separator.
		if(subscribeToAnyCase)
		{
			EventSubscriptionUtil.addManageSubscriptionPopupLink(caseObj, EntityType.CASE, model, request);
		}

		model.add(createSeparatorPopupMenuItem());

		// The case id is wrapped in single quotes because it is passed as a JavaScript string,
		// while the type id and key are passed as numbers.
		model.add(MenuAction.CASE_ATTACHMENTS.createMenuItem(null, 
				"javascript:CaseList.attachments(" + AppObjectTypes.CASE_OBJECT_TYPE_ID.getObjectTypeID() + ", " + key + ", '" + caseObj.getId() + "');",
				request, false));

		// Both print items depend on the same capability, so they are always shown or hidden
		// together.
		if (Capability.Print_Case.isCurrentUserCapable())
		{
			model.add(MenuAction.CASE_PRINT_REPORT.createMenuItem(null, "javascript:CaseList.print(" + key + ")",
					request, false));
			model.add(MenuAction.CASE_GENERATE_PRINT_REPORT.createMenuItem(null,
					"javascript:CaseList.printSave(" + key + ", '" + caseObj.getId() + "')",
					request, false));		
		}

		// The debug item gets its own separator and only appears when ServiceLocator reports
		// development mode.
		if (ServiceLocator.isDevelopmentMode()) 
		{
			model.add(createSeparatorPopupMenuItem());
			model.add(MenuAction.DEBUG.createMenuItem(null, "javascript: CaseList.debug(" + key + ");", request, false));
		}
		
		return model;
	}
}
