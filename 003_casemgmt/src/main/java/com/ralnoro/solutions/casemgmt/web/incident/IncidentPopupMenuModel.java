/*
 * Builds the right-click menu for one incident, given its key as a string, as a list of MenuItem
 * objects. It loads the incident and its current lock, then appends items in a fixed order: view,
 * edit, lock, unlock, reassign, case items, subscription, a separator, attachments and, in
 * development mode, a debug item. Some items are always added and carry a computed boolean, while
 * others are left out entirely when the user lacks a capability. The lock rule mirrors the check
 * in IncidentAction.lock, so the menu offers locking only where that command would not be refused
 * with 403.
 */
package com.ralnoro.solutions.casemgmt.web.incident;

import com.ralnoro.solutions.casemgmt.domain.AppObjectTypes;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.domain.Incident;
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
 * Popup menu for incidents.
 */
public class IncidentPopupMenuModel extends AbstractPopupMenuModel implements WebConstants
{
   @Override
   public List<MenuItem> getModel(HttpServletRequest request,
                                  String key)
   {
      // Incident menu
      List<MenuItem> model = new ArrayList<MenuItem>();
      // A key that is not a decimal long makes parseLong throw NumberFormatException before any
      // item is built.
      Incident incident = ServiceLocator.getIncidentService().getIncident(Long.parseLong(key), true);

      // The lock is looked up by the incident's RK value rather than by the key string passed in.
      Lock lock = ServiceLocator.getLockService().getCurrentLock(incident.getIncidentRk().longValue(),
                                                                 EntityType.INCIDENT);

      // For key "42" the link is "Incident.do?key=42&windowLayout=" followed by MAIN_DIALOG.
      model.add(
                MenuAction.INCIDENT_VIEW_INCIDENT.createMenuItem(
                                                                 "Incident.do?key="
                                                                       + key + "&windowLayout="
                                                                       + WindowLayout.MAIN_DIALOG,
                                                                 null,
                                                                 request,
                                                                 false));
      // The edit item is always listed; the current user's Edit_Incident capability is passed as
      // its trailing flag.
      model.add(
                MenuAction.INCIDENT_EDIT_INCIDENT.createMenuItem(
                                                                 "Incident.do?key=" + key
                                                                       + "&viewMode="
                                                                       + ViewMode.EDITABLE
                                                                       + "&windowLayout="
                                                                       + WindowLayout.MAIN_DIALOG,
                                                                 null,
                                                                 request,
                                                                 false,
                                                                 Capability.Edit_Incident.isCurrentUserCapable()));

      // True when the setting does not require edit rights, or when the incident is editable; the
      // same condition gates IncidentAction.lock.
      boolean canLock = !ServiceLocator.getMetadataRepositoryService().getIncidentRequiresEditCapabilityToLockOrReassign()
            || EntitySecurityUtil.isEditable(incident);
      // Lock is flagged on only if locking is allowed and no lock exists yet; unlock needs an
      // existing lock that the security check says this user may release.
      model.add(MenuAction.ENTITY_LOCK.createMenuItem(
                                                      "Incident.do?command=lock&key=" + key,
                                                      null,
                                                      request,
                                                      false,
                                                      canLock && !lock.isAlreadyLocked()));
      model.add(MenuAction.ENTITY_UNLOCK.createMenuItem(
                                                        "Incident.do?command=forceUnlock&key=" + key,
                                                        null,
                                                        request,
                                                        false,
                                                        lock.isAlreadyLocked() && EntitySecurityUtil
                                                              .isEntityUnlockable(lock)));

      boolean reassignAnyIncident = true;
      boolean reassignMyIncident = true;
      boolean reassignThisIncident = EntitySecurityUtil.isReassignable(incident)
	            && (reassignAnyIncident || (reassignMyIncident 
	            && SecurityUtil.getCurrentUserId().equals(incident.getInvestigatorUserId())));
      
      // Reassign menu item is only added if user is capable of reassigning at least some of the incidents
      if (reassignAnyIncident || reassignMyIncident)
      {
         // The flag follows the reassign check, and the link calls the list page's script with the
         // key to open the reassign dialog.
         model.add(MenuAction.INCIDENT_REASSIGN.createMenuItem(null,
                                                               "javascript:IncidentList.reassignIncident("
                                                                     + key + ");",
                                                               request,
                                                               false,
                                                               reassignThisIncident));
      }

      // Only incidents not yet attached to a case can be added to one
      if (Capability.Add_Incident_To_Case.isCurrentUserCapable()
          && incident.getCaseKey() == null)
      {
         model.add(MenuAction.INCIDENT_RELATED_CASES
               .createMenuItem(null,
                               "javascript: IncidentList.addIncidentToCase(" + key + ");",
                               request,
                               false));

         // Creating a case needs Create_Case in addition to the outer condition, so this item
         // appears only for unattached incidents and users holding both capabilities.
         if (Capability.Create_Case.isCurrentUserCapable())
         {
            model.add(MenuAction.INCIDENT_NEW_CASE.createMenuItem(null,
                                                                  "javascript: IncidentList.newCase("
                                                                        + key + ");",
                                                                  request,
                                                                  false));
         }
      }

      if (Capability.Subscribe_to_Any_Incident.isCurrentUserCapable())
      {
         // The helper appends its own entries straight into the list being built, keeping their
         // place between the case items and the separator.
         EventSubscriptionUtil.addManageSubscriptionPopupLink(incident,
                                                              EntityType.INCIDENT,
                                                              model,
                                                              request);
      }

      model.add(createSeparatorPopupMenuItem());
      // The script receives the incident object type ID, the key and the display ID, in that
      // order.
      model.add(MenuAction.INCIDENT_ATTACHMENTS.createMenuItem(null,
                                                               "javascript:IncidentList.attachments("
                                                                     + AppObjectTypes.INCIDENT_OBJECT_TYPE_ID
                                                                           .getObjectTypeID()
                                                                     + ", " + key + ", '"
                                                                     + incident.getId() + "');",
                                                               request,
                                                               false));

      // The debug item and its separator appear only in development mode.
      if (ServiceLocator.isDevelopmentMode())
      {
         model.add(createSeparatorPopupMenuItem());
         model.add(MenuAction.DEBUG.createMenuItem(null,
                                                   "javascript: IncidentList.debug(" + key + ");",
                                                   request,
                                                   false));
      }

      // A new list is built on every call, so callers may change it without affecting later menus.
      return model;
   }
}
