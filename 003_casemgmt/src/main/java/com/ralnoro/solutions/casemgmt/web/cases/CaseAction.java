/*
 * Serves the case screen as a Struts action built on AbstractEntityAction, with CaseActionModel
 * holding the case, form, request and UI context for each request. execute registers the case
 * scripts and message keys, then hands control to the base class, which calls back into view,
 * newEntity and the other handlers. view decides read-only versus editable mode, applies the
 * workflow's automatic open transition, and claims an unassigned case for the current user.
 * viewReassign and reassign form a two-step modal dialog that picks and stores a new investigator,
 * each repeating the reassign permission check. The remaining overrides give the base class
 * case-specific capabilities, messages and redirect parameters.
 */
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

public class CaseAction extends AbstractEntityAction<Case, CaseForm, CaseActionModel> {

	/**
	 * Injected through the setter; createModel hands it to each new CaseActionModel and reassign
	 * uses it to store the new investigator.
	 */
	protected CaseService caseService;

	/**
	 * Returns the caseService.
	 * 
	 * @return the caseService
	 */
	public CaseService getCaseService() {
		return caseService;
	}

	/**
	 * Sets the caseService.
	 * 
	 * @param caseService
	 *            the caseService to set
	 */
	public void setCaseService(CaseService caseService) {
		this.caseService = caseService;
	}

	/**
	 * @see com.ralnoro.solutions.casemgmt.web.entity.AbstractEntityAction#createModel(org.apache.struts.action.ActionMapping,
	 *      org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */

	@Override
	protected CaseActionModel createModel(ActionMapping mapping, CaseForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// A fresh model is created per request around the injected case service.
		return new CaseActionModel(caseService);
	}

	/**
	 * @see com.ralnoro.solutions.casemgmt.web.entity.AbstractEntityAction#execute(org.apache.struts.action.ActionMapping,
	 *      org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// Scripts and message keys are registered before super.execute so the base class's
		// dispatch renders a page that already has them.
		PageIncludes pageIncludes = PageIncludes.getPageIncludes(request);
		pageIncludes.includeJavaScript("/case/Case.js");
		pageIncludes.includeJavaScript("/case/CaseCommon.js");
		pageIncludes.includeJavaScript("/shared/workflow/WorkflowCommon.js");
		pageIncludes.includeJavaScript("/search/WebSearch.js");
		pageIncludes.includeJavaScript("/dwr/interface/SelectableTableModelService.js");
		pageIncludes.includeJavaScript("/dwr/interface/WorkflowUIService.js");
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

	private void handleNewCaseForIncident(CaseActionModel model) throws EntityNotFoundException, EvaluationException {
		Case entity = model.getEntity();
		CaseForm caseForm = model.getForm();
		HttpServletRequest request = model.getRequest();
		Incident forIncident = null;
		// Acts only when the form names an incident and that incident is found; otherwise the case
		// is shown without any incident context.
		Long forIncidentKey = caseForm.getForIncidentKey();
		if (forIncidentKey == null)
			return;
		IncidentService incidentService = ServiceLocator.getIncidentService();
		forIncident = incidentService.getIncident(forIncidentKey, true);
		if (forIncident == null)
			return;

		Messages messages = getCPBMessages(request);
		// The incident's display id fills the single placeholder of either message format.
		Object arguments[] = { forIncident.getId() };
		// A saved case only gets a confirmation message; an unsaved one also gets the incident
		// pre-added to its incidents grid so saving links them.
		if (entity.isSaved()) {
			messages.addInfo(AppProperties.getMessage("case.caseCreatedForIncident.fmt.txt", arguments));
		} else {
			messages.addInfo(AppProperties.getMessage("case.newCaseForIncident.fmt.txt", arguments));
			UIContext uiContext = model.getEntityUIContext();
			Screen screen = uiContext.getUIDefinition().getScreenByID(uiContext.getScreenID());
			// getOrCreate with true builds the grid store for this screen if it is not yet in the
			// UI context, so the row can be added before the grid was ever shown.
			CaseIncidentsGridDataStore store = CaseIncidentsGridDataStore.getOrCreate(uiContext, screen, true);
			List<Incident> incidents = new ArrayList<Incident>(1);
			incidents.add(forIncident);
			store.addRecordsForIncidents(incidents, uiContext);
		}
	}

	/**
	 * @see com.ralnoro.solutions.casemgmt.web.entity.AbstractEntityAction#view(org.apache.struts.action.ActionMapping,
	 *      org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public ActionForward view(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		CaseActionModel model = getModelFromRequest(request);
		Case entity = model.getEntity();
		// A case that is not editable is always shown read-only, whatever mode the request asks
		// for.
		ViewMode viewMode = entity.isEditable() ? ViewMode.getViewMode(request) : ViewMode.READ_ONLY;
		String screenId = model.getScreenIdForRequest(model.getScreenIdForViewingEntity());

		// The UI context must be initialised before the workflow items are cached, since
		// WorkflowProcessItems is stored in that context.
		getInitializedUIContext(model, entity, model.getForm(), screenId, request, viewMode.isReadOnly(), false);

		// Cache the workflow tasks
		WorkflowProcessItems wpi = WorkflowProcessItems.getOrCreateProcessItems(model.getEntityUIContext(), entity);

		// apply the automatic open transition of the case workflow when editing a saved case
		if (viewMode == ViewMode.EDITABLE && entity.isSaved()) {
			// fetch the case workflow process
			Task task = wpi.getRoot();
			// A case with no workflow root skips the automatic transition.
			if (task != null) {
				boolean statusChanged = ServiceLocator.getWorkflowService().applyAutoOpenEntityTransition(entity, task,
						wpi.getWorkableTasks(), wpi.getStartedTasks());
				// if the status was changed then reload the case to be sure we have the correct status
				if (statusChanged) {
					// Clearing the UI context and entity makes the recursive view call reload the
					// case with its new status and rebuild the screen state from it.
					model.clearEntityUIContext();
					model.setEntity(null);
					return view(mapping, form, request, response);
				}
			}
		}

		ActionForward returnForward = super.view(mapping, form, request, response);

		// A null forward from the base view means it already handled the response, so no further
		// case processing is done.
		if (returnForward == null)
			return null;

		handleNewCaseForIncident(model);

		if (viewMode == ViewMode.EDITABLE) {
			request.setAttribute("logoffURL", getLogoffURL());
			// A saved case with no investigator is claimed by the current user when opened for
			// editing: the id is stored through the service, copied onto the loaded entity, and
			// the UI context repopulated because it was filled before the change.
			if (entity.isSaved() && StringUtils.isBlank(entity.getInvestigatorUserId())) {
				ServiceLocator.getCaseService().setInvestigatorUserId(entity.getKey(), SecurityUtil.getCurrentUserId());
				entity.setInvestigatorUserId(SecurityUtil.getCurrentUserId());
				UIContextUtil.populateUIContext(model.getEntityUIContext(), model.getEntity());
			}
		}
		return returnForward;
	}

	/**
	 * new - creates a new entity of the type specified by the action mapping then displays the page to
	 * edit
	 * 
	 * @param mapping
	 * @param form
	 *            the form that go with this request
	 * @param request
	 *            the servlet request object
	 * @param response
	 *            the servlet response object
	 * @return Return
	 *         ActionForward
	 *         to control
	 *         for processing
	 */
	@Override
	public ActionForward newEntity(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// The base class creates the entity and model first; the flags are set afterwards so a new
		// case links the incident's parties and financial items by default.
		ActionForward forward = super.newEntity(mapping, form, request, response);
		CaseActionModel model = getModelFromRequest(request);
		model.getForm().setAutoLinkPartiesFromIncident(Boolean.TRUE);
		model.getForm().setAutoLinkFinancialItemsFromIncident(Boolean.TRUE);
		return forward;
	}

	/**
	 * Saves the entity.
	 * 
	 * @param mapping
	 * @param form
	 *            the form that go with this request
	 * @param request
	 *            the servlet request object
	 * @param response
	 *            the servlet response object
	 * @return Return
	 *         ActionForward
	 *         to control
	 *         for processing
	 */
	public ActionForward commit(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// Alias so a request naming commit runs the same save path.
		return save(mapping, form, request, response);
	}

	/**
	 * Start the case reassign process by requesting the user to select a new investigator. The user will be
	 * prompted for a new investigator.
	 * 
	 * @param mapping
	 * @param form
	 *            the form that go with this request
	 * @param request
	 *            the servlet request object
	 * @param response
	 *            the servlet response object
	 * @return Return
	 *         ActionForward
	 *         to control
	 *         for processing
	 */
	public ActionForward viewReassign(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// The case comes from the model for this request; isReassignable(Case) reads its
		// investigator without a null check.
		Case caseObj = getModelFromRequest(request).getEntity();

		// Users lacking both reassign capabilities, or with only Reassign_My_Case on someone
		// else's case, get a 403 and no dialog.
		if (!EntitySecurityUtil.isReassignable(caseObj)) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return null;
		}

		// The selectable users come from the configured reassign group or role name, built for
		// this case.
		ComboBoxModel model = WebUtil.getUsersComboModel(ServiceLocator.getMetadataRepositoryService()
				.getReassignCaseUserGroupOrRoleName(), caseObj);
		request.setAttribute("userItems", model);
		request.setAttribute("id", caseObj.getId());
		request.setAttribute("key", caseObj.getKey());
		request.setAttribute("descr", caseObj.getDescription());
		request.setAttribute("currentUser", UserDisplayUtil.getUserDisplayName(caseObj.getInvestigatorUserId()));

		// MODAL_DIALOG is the layout used when the request names none.
		WindowLayout windowLayout = WindowLayout.getWindowLayout(request, WindowLayout.MODAL_DIALOG);

		return windowLayout.forwardToLayout(mapping, request, mapping.findForward("caseReassign"));
	}

	/**
	 * After the user has selected a new investigator, complete the processing for this action by assigning
	 * the case to the selected user.
	 * 
	 * @param mapping
	 * @param form
	 *            the form that go with this request
	 * @param request
	 *            the servlet request object
	 * @param response
	 *            the servlet response object
	 * @return Return
	 *         ActionForward
	 *         to control
	 *         for processing
	 */
	public ActionForward reassign(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		Case caseObj = getModelFromRequest(request).getEntity();

		// Checked again here because this request can arrive without viewReassign having run
		// first.
		if (!EntitySecurityUtil.isReassignable(caseObj)) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return null;
		}

		Long key = getModelFromRequest(request).getEntityKey();
		String id = getModelFromRequest(request).getEntity().getId();

		String investigatorUserId = request.getParameter("userId");

		// A missing or whitespace-only userId only adds an error message; the investigator is left
		// unchanged and the same completion dialog is still shown.
		if (StringUtil.trimToNull(investigatorUserId) == null) {
			Messages msgs = Messages.get(request);
			msgs.addError(AppProperties.getProperty("case.reassign.pick.user.reassign.data.txt"));
		} else {
			// Stored by key through the service; the entity in the model keeps its previous
			// investigator.
			caseService.setInvestigatorUserId(key, investigatorUserId);
			Messages msgs = Messages.get(request);
			Object[] args = { id, UserDisplayUtil.getUserDisplayName(investigatorUserId) };
			msgs.addInfo(AppProperties.getMessage("case.reassign.complete.data.fmt.txt", args));
		}

		// Both outcomes share one dialog whose only control is a close button.
		request.setAttribute("closeButtonLabel", AppProperties.getProperty("button.close.label.txt"));

		WindowLayout windowLayout = WindowLayout.getWindowLayout(request, WindowLayout.MODAL_DIALOG);

		return windowLayout.forwardToLayout(mapping, request, mapping.findForward("reassignComplete"));
	}

	@Override
	protected Capability getCreateEntityCapability() {
		// Capability the base class checks before a new case may be created.
		return Capability.Create_Case;
	}

	@Override
	protected void prepareRedirectAfterSave(CaseActionModel model, StringBuilder url, QueryString queryString) {

		CaseForm form = model.getForm();
		// Carries the workflow-commit choice and the incident key into the redirect query, so the
		// next request can restore them; with a saved case, handleNewCaseForIncident then shows
		// the created-for-incident message.
		queryString.setParameter("commitWorkflowChanges", Boolean.toString(model.isCommitWorkflowChanges()));
		queryString.setParameter("forIncidentKey", form.getForIncidentKey());
	}

	@Override
	protected String getLogoffURL() {
		// Passed to the page as logoffURL in editable view; it runs a script function instead of
		// loading a page.
		return "javascript:Case.logoff();";
	}

	@Override
	protected ActionForward entityNotFound(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String message = AppProperties.getProperty("case.error.notFound.txt");
		// A missing case is reported as an error, while a case that is no longer accessible is
		// reported as information.
		return entityError(mapping, form, request, response, message);
	}

	@Override
	protected ActionForward entityNoLongerAccessible(ActionMapping mapping, ActionForm form, BaseEntity entity,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The entity's display id fills the single placeholder of the message.
		String message = AppProperties.getMessage("case.error.noLongerAccessible.fmt.txt",
				new Object[] { entity.getId() });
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
	protected ActionForward uiDefinitionParseException(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Parse failures of the UI definition reuse the evaluation error message, so both show the
		// same text.
		String message = AppProperties.getProperty("EvaluationException.message.txt");
		return entityError(mapping, form, request, response, message);
	}

	@Override
	protected boolean isEditable(Case entity) {
		// Case edit rules live in EntitySecurityUtil.isEditable(Case); the base class relies on
		// this answer when deciding the view mode.
		return EntitySecurityUtil.isEditable(entity);
	}

	@Override
	protected void initializeSaveChangesConfirmation(SaveChangesConfirmationModel saveChangesConfirmationModel,
			CaseActionModel model) {
		// Text of the prompt asking whether to save unsaved changes on the case.
		saveChangesConfirmationModel.setMessage(AppProperties.getProperty("case.saveConfirmation.txt"));
	}

	@Override
	protected long getEntityObjectTypeID() {
		// Object type id the base class uses for case entities.
		return AppObjectTypes.CASE_OBJECT_TYPE_ID.getObjectTypeID();
	}

	@Override
	protected CaseActionModel getModelFromRequest(HttpServletRequest request) {
		// The model is read from the request, so each handler works on the one built for this
		// request.
		return CaseActionModel.getFromRequest(request);
	}

}
