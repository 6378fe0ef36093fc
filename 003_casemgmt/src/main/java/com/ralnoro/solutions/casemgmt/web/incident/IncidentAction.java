/*
 * Handles the Struts requests for one incident screen and adds incident-specific behaviour to the
 * generic entity controller it extends. Most methods are hooks that the base class calls. They
 * supply message keys, the create capability, the object type ID, the editability rule and the
 * model, which wraps the injected IncidentService. The delete, viewReassign, reassign and lock
 * commands each take the incident from the model stored in the request. They check a permission or
 * act through the service, record messages, and forward through a WindowLayout to a named mapping
 * forward. A failed permission check answers 403 and returns null, so no forward follows.
 */
package com.ralnoro.solutions.casemgmt.web.incident;

import com.ralnoro.fsd.shared.util.QueryString;
import com.ralnoro.fsd.shared.util.StringUtil;
import com.ralnoro.fsd.shared.web.util.PageIncludes;
import com.ralnoro.solutions.casemgmt.domain.AppObjectTypes;
import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.Incident;
import com.ralnoro.solutions.casemgmt.i18n.AppProperties;
import com.ralnoro.solutions.casemgmt.service.IncidentService;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.util.Capability;
import com.ralnoro.solutions.casemgmt.util.EntitySecurityUtil;
import com.ralnoro.solutions.casemgmt.util.UserDisplayUtil;
import com.ralnoro.solutions.casemgmt.web.entity.AbstractEntityAction;
import com.ralnoro.solutions.casemgmt.web.util.SaveChangesConfirmationModel;
import com.ralnoro.solutions.casemgmt.web.util.WebConstants;
import com.ralnoro.solutions.casemgmt.web.util.WebUtil;
import com.ralnoro.solutions.casemgmt.web.util.WindowLayout;
import com.ralnoro.solutions.cpb.messages.Messages;
import com.ralnoro.svcs.userinfo.client.UserInfoServiceInterface;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.ComboBoxModel;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Controller for an incident screen.
 */
public class IncidentAction extends AbstractEntityAction<Incident, IncidentForm, IncidentActionModel> implements WebConstants
{
   /**
    * Injected through the setter below and used by delete, reassign and every model that
    * createModel builds.
    */
   protected IncidentService  incidentService;

   public IncidentService getIncidentService()
   {
      return incidentService;
   }

   public void setIncidentService(IncidentService incidentService)
   {
      this.incidentService = incidentService;
   }

   @Override
   protected IncidentActionModel createModel(ActionMapping mapping,
                                             IncidentForm form,
                                             HttpServletRequest request,
                                             HttpServletResponse response)
   {
      // Each model receives whatever this field holds at that moment, so the setter must have run
      // before the first request.
      return new IncidentActionModel(incidentService);
   }

   @Override
   public ActionForward execute(ActionMapping mapping,
                                ActionForm form,
                                HttpServletRequest request,
                                HttpServletResponse response) throws Exception
   {
      // Registers the screen's scripts and client-side message keys before the base execute runs,
      // so they are in place for whatever page the base class forwards to.
      PageIncludes pageIncludes = PageIncludes.getPageIncludes(request);
      pageIncludes.includeJavaScript("/incident/Incident.js");
      pageIncludes.includeJavaScript("/search/WebSearch.js");

      // language specific properties for incidents
      pageIncludes.includeProperty("incident.relatedCases.title.txt");
      pageIncludes.includeProperty("incident.newCase.title.txt");
      pageIncludes.includeProperty("financialItem.not.visible.error.txt");

      return super.execute(mapping, form, request, response);
   }

   @Override
   public ActionForward print(ActionMapping mapping,
                              ActionForm form,
                              HttpServletRequest request,
                              HttpServletResponse response) throws Exception
   {
      ActionForward forward = super.print(mapping, form, request, response);
      // Runs after super.print, so this call is the last title setting made for the printed page.
      WebUtil.setPageTitle("", request);
      return forward;
   }

   /**
    * Deletes an incident and returns to the incident list.
    */
   public ActionForward delete(ActionMapping mapping,
                               ActionForm form,
                               HttpServletRequest request,
                               HttpServletResponse response)
         throws Exception
   {
      Incident incident = getModelFromRequest(request).getEntity();
      // The incident is removed through the service before any message is added, so if
      // destroyIncident throws, no success message is recorded.
      incidentService.destroyIncident(incident);

      // Get the bean that stores success/error messages in the request
      Messages messages = Messages.get(request);

      messages.addInfo(AppProperties.getProperty("incident.deleteSuccessful.txt"));


      WindowLayout windowLayout = WindowLayout.getWindowLayout(request);
      // Forwards to the incident list through the request's current window layout instead of
      // returning to the deleted entity's screen.
      return windowLayout.forwardToLayout(mapping, request, mapping.findForward("incidents"));
   }

   @Override
   protected ActionForward entityNotFound(ActionMapping mapping,
                                          ActionForm form,
                                          HttpServletRequest request,
                                          HttpServletResponse response) throws Exception
   {
      String message = AppProperties.getProperty("incident.error.notFound.txt");
      return entityError(mapping, form, request, response, message);
   }


   @Override
   protected ActionForward entityNoLongerAccessible(ActionMapping mapping,
                                                    ActionForm form,
                                                    BaseEntity entity,
                                                    HttpServletRequest request,
                                                    HttpServletResponse response)
         throws Exception
   {

      // Formats the entity's ID into the message and reports it as information, not as an error as
      // the other handlers do.
      String message = AppProperties.getMessage("incident.error.noLongerAccessible.fmt.txt",
                                                new Object[] { entity.getId() });
      return entityInfo(mapping, form, request, response, message);
   }

   @Override
   protected ActionForward optimisticLockException(ActionMapping mapping,
                                                   ActionForm form,
                                                   HttpServletRequest request,
                                                   HttpServletResponse response) throws Exception
   {
      String message = AppProperties.getProperty("incident.error.optimistic.lock.txt");
      return entityError(mapping, form, request, response, message);
   }

   @Override
   protected ActionForward evaluationException(ActionMapping mapping,
                                               ActionForm form,
                                               HttpServletRequest request,
                                               HttpServletResponse response) throws Exception
   {
      String message = AppProperties.getProperty("EvaluationException.message.txt");
      return entityError(mapping, form, request, response, message);
   }

   @Override
   protected ActionForward uiDefinitionParseException(ActionMapping mapping,
                                                      ActionForm form,
                                                      HttpServletRequest request,
                                                      HttpServletResponse response)
         throws Exception
   {
      String message = AppProperties.getProperty("EvaluationException.message.txt");
      return entityError(mapping, form, request, response, message);
   }

   @Override
   protected boolean isEditable(Incident entity)
   {
      // Same editability rule that lock applies below and that the popup menu uses to decide
      // whether locking is offered.
      return EntitySecurityUtil.isEditable(entity);
   }

   @Override
   protected Capability getCreateEntityCapability()
   {
      return Capability.Create_Incident;
   }

   @Override
   protected void prepareRedirectAfterSave(IncidentActionModel model,
                                           StringBuilder url,
                                           QueryString queryString)
   {
      // Do nothing
   }

   @Override
   protected String getLogoffURL()
   {
      // Returns a javascript: URL, so logging off runs client-side script instead of navigating to
      // a server page.
      return "javascript:Incident.logoff();";
   }

   @Override
   protected void initializeSaveChangesConfirmation(SaveChangesConfirmationModel saveChangesConfirmationModel,
                                                    IncidentActionModel model)
   {
      saveChangesConfirmationModel.setMessage(AppProperties.getProperty("incident.saveConfirmation.txt"));
   }

   @Override
   protected long getEntityObjectTypeID()
   {
      return AppObjectTypes.INCIDENT_OBJECT_TYPE_ID.getObjectTypeID();
   }

   @Override
   protected IncidentActionModel getModelFromRequest(HttpServletRequest request)
   {
      return IncidentActionModel.getFromRequest(request);
   }

   public ActionForward viewReassign(ActionMapping mapping,
                                     ActionForm form,
                                     HttpServletRequest request,
                                     HttpServletResponse response) throws Exception
   {
      Incident incident = getModelFromRequest(request).getEntity();

      // The same check guards reassign, so the dialog cannot be opened or submitted for an
      // incident that is not reassignable.
      if (!EntitySecurityUtil.isReassignable(incident))
      {
         response.sendError(HttpServletResponse.SC_FORBIDDEN);
         // A null forward tells Struts that the response is already complete after sendError.
         return null;
      }

      // Collect all of the user IDs for all the investigative groups
      Set<String> userids = new HashSet<String>();
      UserInfoServiceInterface userInfoService = ServiceLocator.getWIPUserInfoService();
      List<String> userGroups = ServiceLocator.getIncidentService().getUserGroups(incident.getKey());
      for (String userGroup : userGroups)
      {
         userids.addAll(userInfoService.getMembers(userGroup));
      }

      // Load the items for the combo box
      ComboBoxModel model = WebUtil.getUsersComboModel(incident);
      request.setAttribute("userItems", model);
      request.setAttribute("id", incident.getId());
      request.setAttribute("key", incident.getKey());
      request.setAttribute("descr", incident.getDescription());
      request.setAttribute("currentUser", UserDisplayUtil.getUserDisplayName(incident.getInvestigatorUserId()));

      // Shown in the modal dialog layout rather than the request's default layout.
      WindowLayout windowLayout = WindowLayout.getWindowLayout(request, WindowLayout.MODAL_DIALOG);
      return windowLayout.forwardToLayout(mapping, request, mapping.findForward("incidentReassign"));
   }

   public ActionForward reassign(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response) throws Exception
   {
      Incident incident = getModelFromRequest(request).getEntity();

      if (!EntitySecurityUtil.isReassignable(incident))
      {
         response.sendError(HttpServletResponse.SC_FORBIDDEN);
         return null;
      }

      // The key is used for the service call, and the displayed ID is used only in the
      // confirmation message.
      Long key = getModelFromRequest(request).getEntityKey();
      String id = getModelFromRequest(request).getEntity().getId();
      String investigatorUserId = request.getParameter("userId");

      // Save a bean to store any success/error messages to the request
      Messages msgs;
      // A missing, empty or whitespace-only userId, for example "   ", trims to null and only
      // records an error, so the investigator is left unchanged.
      if (StringUtil.trimToNull(investigatorUserId) == null)
      {
         msgs = Messages.get(request);
         msgs.addError(AppProperties.getProperty("incident.reassign.pick.user.reassign.data.txt"));
      }
      else
      {
         // Only here is the investigator changed; the message then shows the incident ID and the
         // new investigator's display name.
         incidentService.setInvestigatorUserId(key, investigatorUserId);
         msgs = Messages.get(request);
         Object[] args = new Object[] { id, UserDisplayUtil.getUserDisplayName(investigatorUserId) };
         msgs.addInfo(AppProperties.getMessage("incident.reassign.complete.data.fmt.txt", args));
      }

      // Both branches end on the same completion dialog, which shows the recorded message and a
      // close button with this label.
      request.setAttribute("closeButtonLabel", AppProperties.getProperty("button.close.label.txt"));

      WindowLayout windowLayout = WindowLayout.getWindowLayout(request, WindowLayout.MODAL_DIALOG);
      return windowLayout.forwardToLayout(mapping, request, mapping.findForward("reassignComplete"));
   }

   @Override
   public ActionForward lock(ActionMapping mapping,
                             ActionForm form,
                             HttpServletRequest request,
                             HttpServletResponse response) throws Exception
   {
      Incident incident = getModelFromRequest(request).getEntity();
      // Edit rights are required to lock only when the metadata setting asks for them; otherwise
      // any user reaches the base lock, for example one who cannot edit the incident.
      if (ServiceLocator.getMetadataRepositoryService().getIncidentRequiresEditCapabilityToLockOrReassign()
            && !EntitySecurityUtil.isEditable(incident))
      {
         response.sendError(HttpServletResponse.SC_FORBIDDEN);
         return null;
      }
      
      return super.lock(mapping, form, request, response);
   }

}
