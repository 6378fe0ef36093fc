package com.ralnoro.solutions.casemgmt.web.cases;

import com.ralnoro.fsd.shared.util.QueryString;
import com.ralnoro.fsd.shared.util.StringUtil;
import com.ralnoro.fsd.shared.web.util.PageIncludes;
import com.ralnoro.solutions.casemgmt.cpb.component.CaseIncidentsGridDataStore;
import com.ralnoro.solutions.casemgmt.cpb.util.UIContextUtil;
import com.ralnoro.solutions.casemgmt.domain.AppObjectTypes;
import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.Case;
import com.ralnoro.solutions.casemgmt.domain.Incident;
import com.ralnoro.solutions.casemgmt.i18n.AppProperties;
import com.ralnoro.solutions.casemgmt.service.CaseService;
import com.ralnoro.solutions.casemgmt.service.IncidentService;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.util.Capability;
import com.ralnoro.solutions.casemgmt.util.EntitySecurityUtil;
import com.ralnoro.solutions.casemgmt.util.SecurityUtil;
import com.ralnoro.solutions.casemgmt.util.UserDisplayUtil;
import com.ralnoro.solutions.casemgmt.util.WorkflowProcessItems;
import com.ralnoro.solutions.casemgmt.web.entity.AbstractEntityAction;
import com.ralnoro.solutions.casemgmt.web.entity.EntityNotFoundException;
import com.ralnoro.solutions.casemgmt.web.util.SaveChangesConfirmationModel;
import com.ralnoro.solutions.casemgmt.web.util.ViewMode;
import com.ralnoro.solutions.casemgmt.web.util.WebUtil;
import com.ralnoro.solutions.casemgmt.web.util.WindowLayout;
import com.ralnoro.solutions.cpb.messages.Messages;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.Screen;
import com.ralnoro.workflow.framework.client.Task;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.ComboBoxModel;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * CaseAction is a case action for web client.  This class extends AbstractEntityAction adding properties and methods specific for
 * case usage.
 */
public class CaseAction extends AbstractEntityAction<Case, CaseForm, CaseActionModel> {
	protected CaseService caseService;
	
	/**
	 * Gets the case service.
	 * @return The case service.
	 */
	public CaseService getCaseService() {
		return caseService;
	}
	/**
	 * Sets the case service.
	 * @param caseService The case service.
	 */
	public void setCaseService(CaseService caseService) {
		this.caseService = caseService;
	}

	@Override
	protected CaseActionModel createModel(ActionMapping mapping, CaseForm form, HttpServletRequest request,
			HttpServletResponse response) {
		return new CaseActionModel(caseService);
	}
		
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		
    	// Registers the case scripts and localized strings that the page needs before the base
    	// action renders it.
    	PageIncludes pageIncludes = PageIncludes.getPageIncludes(request);
		// case specific JavaScript includes
		pageIncludes.includeJavaScript("/case/Case.js");
		pageIncludes.includeJavaScript("/case/CaseCommon.js");
		pageIncludes.includeJavaScript("/shared/workflow/WorkflowCommon.js");
		
		// workflow specific resources
		pageIncludes.includeJavaScript("/search/WebSearch.js");
		pageIncludes.includeJavaScript("/dwr/interface/SelectableTableModelService.js");
		pageIncludes.includeJavaScript("/dwr/interface/WorkflowUIService.js");
		
        // These property keys are exposed to the client scripts, so a key removed here is missing
        // from the page.
        pageIncludes.includeProperty("case.noStatusChanges.txt");
        pageIncludes.includeProperty("case.generate.print.report.confirmation.txt");
        pageIncludes.includeProperty("financialItem.not.visible.error.txt");
        pageIncludes.includeProperty("search.select.a.case.txt");
        pageIncludes.includeProperty("search.select.an.incident.txt");
        pageIncludes.includeProperty("search.select.a.subject.txt");
        pageIncludes.includeProperty("edit.task.list.action.title.txt");
        pageIncludes.includeProperty("add.task.list.action.title.txt");
        pageIncludes.includeProperty("add.incident.case.action.title.txt");

		return super.execute(mapping, form, request, response);
	}

	/**
	 * Handle new case for incident by adding a message.
	 * @param model an entity action model
	 * @throws EntityNotFoundException
	 * @throws EvaluationException 
	 */
	private void handleNewCaseForIncident(CaseActionModel model) throws EntityNotFoundException, EvaluationException {
		Case entity = model.getEntity();
		CaseForm caseForm = model.getForm();
		HttpServletRequest request = model.getRequest();
		
		Incident forIncident = null;
		
		Long forIncidentKey = caseForm.getForIncidentKey();
		if (forIncidentKey == null) {
			return;
		}
		
		IncidentService incidentService = ServiceLocator.getIncidentService();
		forIncident = incidentService.getIncident(forIncidentKey.longValue(), true);
		
		if (forIncident == null) {
			return;
		}
		Messages messages = getCPBMessages(request);
		Object[] arguments = { forIncident.getId() };
		
		// A saved case was already created for the incident, so only the confirmation message is
		// shown and the grid is left as it is.
		if (entity.isSaved()) {
			messages.addInfo(AppProperties.getMessage("case.caseCreatedForIncident.fmt.txt", arguments));
		} else {
			messages.addInfo(AppProperties.getMessage("case.newCaseForIncident.fmt.txt", arguments));
			
			UIContext uiContext = model.getEntityUIContext();
			Screen screen = uiContext.getUIDefinition().getScreenByID(uiContext.getScreenID());
			
			// The grid store is fetched or created for the current screen so the pending incident
			// shows before the first save.
			CaseIncidentsGridDataStore store = CaseIncidentsGridDataStore.getOrCreate(uiContext, screen, true);
			List<Incident> incidents = new ArrayList<Incident>(1);
			incidents.add(forIncident);
			
			store.addRecordsForIncidents(incidents, uiContext);
		}
	}

	@Override
	public ActionForward view(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		CaseActionModel model = getModelFromRequest(request);
		Case entity = model.getEntity();
		
		// set the view mode to either READ-ONLY or EDITABLE
		final ViewMode viewMode = isEditable(entity) ? ViewMode.getViewMode(request) : ViewMode.READ_ONLY;
		
		String screenId = model.getScreenIdForRequest(model.getScreenIdForViewingEntity());
		getInitializedUIContext(model, entity, model.getForm(), screenId, request, viewMode.isReadOnly(), false);
		
		WorkflowProcessItems wpi = WorkflowProcessItems.getOrCreateProcessItems(model.getEntityUIContext(), entity);
		// auto open case only if user has case in edit mode
		if(viewMode == ViewMode.EDITABLE && entity.isSaved()) {
			Task task = wpi.getRoot();
			if (task != null) {
				boolean statusChanged = ServiceLocator.getWorkflowService().applyAutoOpenEntityTransition(entity, task, wpi.getWorkableTasks(), wpi.getStartedTasks());
				// When the transition changes status, the cached UI context and entity are cleared
				// and the view is rebuilt so the new status shows. The recursion stops once no
				// transition changes the status.
				if (statusChanged) {
					model.clearEntityUIContext();
					model.setEntity(null);
					return view(mapping, form, request, response);
				}
			}
		}
		
		ActionForward returnForward = super.view(mapping, form, request, response);
		// A null forward means the base view already handled the response, so nothing more is
		// added.
		if (returnForward == null) {
			return null;
		}
		
		handleNewCaseForIncident(model);
		
		if(viewMode == ViewMode.EDITABLE) {
			String logoffJSFunction = getLogoffURL();
			request.setAttribute("logoffURL", logoffJSFunction);
			// if unsaved or investigator set, ok
			if (entity.isSaved() && StringUtils.isBlank(entity.getInvestigatorUserId())) {
				ServiceLocator.getCaseService().setInvestigatorUserId(entity.getKey().longValue(), SecurityUtil.getCurrentUserId());
				entity.setInvestigatorUserId(SecurityUtil.getCurrentUserId());
				UIContextUtil.populateUIContext(model.getEntityUIContext(), model.getEntity());
			}
		}
		return returnForward;
	}
	
	@Override
	public ActionForward newEntity(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ActionForward forward = super.newEntity(mapping, form, request, response);
		CaseActionModel model = getModelFromRequest(request);
		// New cases default to linking parties and financial items from the source incident.
		model.getForm().setAutoLinkPartiesFromIncident(Boolean.TRUE);
		model.getForm().setAutoLinkFinancialItemsFromIncident(Boolean.TRUE);
		return forward;
	}

	/**
	 * Commit is another entry point that does exactly what save does.
	 */
	public ActionForward commit(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		return save(mapping, form, request, response);
	}
	
	/**
	 * Switches to reassignment modal view for a single case.
	 * @param mapping the action mapping.
	 * @param form the action form.
	 * @param request the servlet request.
	 * @param response the servlet response.
	 * @return the action forward for the success case.
	 * @throws Exception
	 */
	public ActionForward viewReassign(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		
		Case caseObj = getModelFromRequest(request).getEntity();
		
		// send 403 if bad URL entered
        if (!EntitySecurityUtil.isReassignable(caseObj)) {
        	response.sendError(HttpServletResponse.SC_FORBIDDEN);
        	return null;
        }        
		
		ComboBoxModel cbm = WebUtil.getUsersComboModel(ServiceLocator.getMetadataRepositoryService().getReassignCaseUserGroupOrRoleName(), caseObj);
		request.setAttribute("userItems", cbm);
		request.setAttribute("id", caseObj.getId());
		request.setAttribute("key", caseObj.getKey());
		request.setAttribute("descr", caseObj.getDescription());
		request.setAttribute("currentUser", UserDisplayUtil.getUserDisplayName(caseObj.getInvestigatorUserId()));
		
		// Defaults to a modal dialog when the request names no layout.
		WindowLayout windowLayout = WindowLayout.getWindowLayout(request, WindowLayout.MODAL_DIALOG);
		return windowLayout.forwardToLayout(mapping, request, mapping.findForward("caseReassign"));
	}
	
	/**
	 * Reassigns the case investigator and sets the request attributes required to display the confirmation view.
	 * @param mapping the action mapping.
	 * @param form the action form.
	 * @param request the servlet request.
	 * @param response the servlet response.
	 * @return the action forward to the confirmation page.
	 * @throws Exception
	 */
	public ActionForward reassign(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception
	{
		Case caseObj = getModelFromRequest(request).getEntity();
		
		// send 403 if bad URL entered
        if (!EntitySecurityUtil.isReassignable(caseObj)) {
        	response.sendError(HttpServletResponse.SC_FORBIDDEN);
        	return null;
        }
        
		Long key = getModelFromRequest(request).getEntityKey();
		String id = getModelFromRequest(request).getEntity().getId();
		
		// get the user id from the web user selection widget
		final String investigatorUserId = request.getParameter("userId");

		// make sure the user has made a selection
		if (StringUtil.trimToNull(investigatorUserId) == null) {
			// add an error to the messages area if the user made no selection
			final Messages msgs = Messages.get(request);
			msgs.addError(AppProperties.getProperty("case.reassign.pick.user.reassign.data.txt"));
		} else {
			// reassign to the selected user
			caseService.setInvestigatorUserId(key.longValue(), investigatorUserId);
			
			// add a message to the messages area if the user selected a new investigator
			final Messages msgs = Messages.get(request);
			final Object [] args = { id, UserDisplayUtil.getUserDisplayName(investigatorUserId) };
			msgs.addInfo(AppProperties.getMessage("case.reassign.complete.data.fmt.txt", args));
		}
		
		request.setAttribute("closeButtonLabel", AppProperties.getProperty("button.close.label.txt"));
		
		WindowLayout windowLayout = WindowLayout.getWindowLayout(request, WindowLayout.MODAL_DIALOG);
		return windowLayout.forwardToLayout(mapping, request, mapping.findForward("reassignComplete"));
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.solutions.casemgmt.web.entity.AbstractEntityAction#getCreateEntityCapability()
	 */
	@Override
	protected Capability getCreateEntityCapability() {
		return Capability.Create_Case;
	}
	
	@Override
	protected void prepareRedirectAfterSave(CaseActionModel model, StringBuilder url, QueryString queryString) {
		CaseForm form = model.getForm();
		// The commit flag and source incident key are passed along the post-save redirect so the
		// reloaded view can finish workflow handling and show the incident message.
		queryString.setParameter("commitWorkflowChanges", Boolean.toString(model.isCommitWorkflowChanges()));
		queryString.setParameter("forIncidentKey", form.getForIncidentKey());
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoro.solutions.casemgmt.web.entity.AbstractEntityAction#getLogoffURL()
	 */
	@Override
	protected String getLogoffURL() {
		// Logoff runs through the client-side Case script rather than a plain URL.
		String logoffJSFunction = "javascript:Case.logoff();";
		return logoffJSFunction;
	}
	
	@Override
	protected ActionForward entityNotFound(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String message = AppProperties.getProperty("case.error.notFound.txt");
		return entityError(mapping, form, request, response, message);
	}
	
	@Override
	protected ActionForward entityNoLongerAccessible(ActionMapping mapping, ActionForm form, BaseEntity entity, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String message = AppProperties.getMessage("case.error.noLongerAccessible.fmt.txt", new Object[] { entity.getId() });
		return entityInfo(mapping, form, request, response, message);
	}
	
	@Override
	protected ActionForward optimisticLockException(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String message = AppProperties.getProperty("case.error.optimistic.lock.txt");
		return entityError(mapping, form, request, response, message);
	}
	
	@Override
	protected ActionForward evaluationException(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String message = AppProperties.getProperty("EvaluationException.message.txt");
		return entityError(mapping, form, request, response, message);
	}
	@Override
	protected ActionForward uiDefinitionParseException(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		String message = AppProperties.getProperty("EvaluationException.message.txt");
		return entityError(mapping, form, request, response, message);
	}
	
	@Override
	protected boolean isEditable(Case entity) {
		return entity.isEditable();
	}
	
	/**
	 * Case specific implementation based on abstract base class entity action.
	 * @see com.ralnoro.solutions.casemgmt.web.entity.AbstractEntityAction#initializeSaveChangesConfirmation(SaveChangesConfirmationModel, AbstractEntityActionModel)
	 */
	@Override
	protected void initializeSaveChangesConfirmation(SaveChangesConfirmationModel saveChangesConfirmationModel, CaseActionModel model) {
		saveChangesConfirmationModel.setMessage(AppProperties.getProperty("case.saveConfirmation.txt"));
	}

	@Override
	protected long getEntityObjectTypeID() {
		return AppObjectTypes.CASE_OBJECT_TYPE_ID.getObjectTypeID();
	}

	@Override
	protected CaseActionModel getModelFromRequest(HttpServletRequest request) {
		return CaseActionModel.getFromRequest(request);
	}
}
