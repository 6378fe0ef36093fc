/*
 * Serves the pages for viewing, editing and reassigning an eFile by filling in the hooks of the
 * generic entity action. execute registers the scripts and message keys the page needs, then hands
 * off to the base class. view narrows the requested view mode: it forces read-only when the entity
 * is not editable, and redirects to a read-only view when another user holds the lock or the user
 * lacks the edit capability. reassign only builds a confirmation or error message and shows it in
 * a modal dialog. The remaining overrides give the base class the message keys, capability, object
 * type and model lookup for eFiles, while the services arrive through setters.
 */
package com.ralnoro.solutions.casemgmt.web.efiling;

import com.ralnoro.fsd.shared.util.QueryString;
import com.ralnoro.fsd.shared.util.StringUtil;
import com.ralnoro.fsd.shared.web.util.PageIncludes;
import com.ralnoro.solutions.casemgmt.domain.AppObjectTypes;
import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.EFile;
import com.ralnoro.solutions.casemgmt.i18n.AppProperties;
import com.ralnoro.solutions.casemgmt.service.EFileService;
import com.ralnoro.solutions.casemgmt.service.ReportService;
import com.ralnoro.solutions.casemgmt.util.Capability;
import com.ralnoro.solutions.casemgmt.util.EntitySecurityUtil;
import com.ralnoro.solutions.casemgmt.util.SecurityUtil;
import com.ralnoro.solutions.casemgmt.util.UserDisplayUtil;
import com.ralnoro.solutions.casemgmt.web.entity.AbstractEntityAction;
import com.ralnoro.solutions.casemgmt.web.util.SaveChangesConfirmationModel;
import com.ralnoro.solutions.casemgmt.web.util.ViewMode;
import com.ralnoro.solutions.casemgmt.web.util.WindowLayout;
import com.ralnoro.solutions.cpb.messages.Messages;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts Action for maintaining an eFile.
 */
public class EFilingAction extends AbstractEntityAction<EFile, EFilingForm, EFilingActionModel> {

	// *****************************************************************************************************************
	// Local Variables
	// *****************************************************************************************************************

	protected EFileService efileService;
	/**
	 * Injected through setReportService, like efileService below.
	 */
	protected ReportService reportService;

	// *****************************************************************************************************************
	// Override Methods
	// *****************************************************************************************************************

	/**
	 * Creates the action model.
	 *
	 */
	@Override
    protected EFilingActionModel createModel(final ActionMapping mapping,
		final EFilingForm form, final HttpServletRequest request, final HttpServletResponse response) {
		// The model gets whatever reference efileService holds at this moment, so the service must
		// be injected before the first request arrives.
		return new EFilingActionModel(this.efileService);
	}


	/**
	 * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping,
	 *      org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
    public ActionForward execute(final ActionMapping mapping, final ActionForm form,
			final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		// Scripts and message keys are registered before super.execute, so they are in place
		// whatever forward the base class produces.
		final PageIncludes pageIncludes = PageIncludes.getPageIncludes(request);
		pageIncludes.includeJavaScript("/efiling/EFiling.js");
		pageIncludes.includeJavaScript("/efiling/EFilingCommon.js");
		pageIncludes.includeJavaScript("/search/WebSearch.js");
		pageIncludes.includeJavaScript("/report/PreviewReport.js");
		pageIncludes.includeJavaScript("/report/Reports.js");
		pageIncludes.includeJavaScript("/report/ReportCommon.js");
		pageIncludes.includeJavaScript("/report/ReportList.js");
        pageIncludes.includeJavaScript("/search/WebSearch.js");
		pageIncludes.includeJavaScript("/dwr/interface/SelectableTableModelService.js");
		// Message keys for the page, registered the same way as the scripts above.
		pageIncludes.includeProperty("efile.noStatusChanges.txt");
		pageIncludes.includeProperty("efile.title.txt");
		pageIncludes.includeProperty("efile.generate.print.efile.confirmation.txt");
		pageIncludes.includeProperty("efile.not.visible.error.txt");
		pageIncludes.includeProperty("search.select.a.efile.txt");
		pageIncludes.includeProperty("search.select.an.incident.txt");
		pageIncludes.includeProperty("search.select.a.subject.txt");
		pageIncludes.includeProperty("efile.report.delete.confirmation.txt");
		pageIncludes.includeProperty("efile.report.delete.confirmation.title.txt");
		pageIncludes.includeProperty("update.report.status.efile.action.label.txt");
		return super.execute(mapping, form, request, response);
	}

	/**
	 * @see com.ralnoro.solutions.casemgmt.web.entity.AbstractEntityAction#view(org.apache.struts.action.ActionMapping,
	 *      org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
    public ActionForward view(final ActionMapping mapping, final ActionForm form,
			final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		final EFilingActionModel model = getModelFromRequest(request);
		final EFile entity = model.getEntity();
		// Read before super.view runs; an entity that is not editable is always treated as
		// read-only, whatever mode the request asks for.
		final ViewMode viewMode = entity.isEditable() ? ViewMode.getViewMode(request) : ViewMode.READ_ONLY;
		// A null forward from the base view is returned as is, and the lock and capability checks
		// below are skipped.
		final ActionForward returnForward = super.view(mapping, form, request, response);
		if (returnForward == null)
			return null;

		// Messages are read from the redirect store so that the lock notice added below survives
		// the redirect to the read-only view.
		final Messages msgs = Messages.getMessagesFromRedirect(request);
		if (entity.isSaved()) {
			// Counts as locked only when another user holds the lock; the user's own lock does not
			// block editing. A locked entity needs a non-null lock user id for this equals call.
			final boolean isLocked = entity.isLocked() && !entity.getLockUserId().equals(SecurityUtil.getCurrentUserId());
			// Example: user A asks for the editable view while user B holds the lock, so A is
			// redirected with the "locked" notice. A user without Edit_EFile is redirected with no
			// notice. A request already asking for read-only passes through unchanged.
			if ((isLocked || !Capability.Edit_EFile.isCurrentUserCapable()) && !viewMode.isReadOnly()) {
				if (isLocked) {
					final Object [] args = {entity.getId(), UserDisplayUtil.getUserDisplayName(entity.getLockUserId()) };
					msgs.addInfo(AppProperties.getMessage("efile.error.locked.fmt", args));
					Messages.setMessagesForRedirect(msgs, request);
				}
				// The response has already been redirected, so null tells Struts not to forward
				// anywhere.
				redirectToReadOnlyView(request, response);
				return null;
			}

		}
		// Only the editable view gets a logoff link, which is built from getLogoffURL.
		if (viewMode == ViewMode.EDITABLE)
			request.setAttribute("logoffURL", getLogoffURL());

		return returnForward;
	}

	public ActionForward commit(final ActionMapping mapping, final ActionForm form,
			final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		// Commit is handled exactly like a save, so it gets the base class's save and redirect
		// behaviour.
		return save(mapping, form, request, response);
	}

	public ActionForward reassign(final ActionMapping mapping, final ActionForm form,
			final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		// The id comes from the entity already held in the request's model and is used only in the
		// confirmation text.
		final String id = getModelFromRequest(request).getEntity().getId();
		final String investigatorUserId = request.getParameter("userId");
		// A missing, empty or whitespace-only userId gets an error message. Otherwise an info
		// message names the eFile and the user's display name. The method itself calls no service.
		if (StringUtil.trimToNull(investigatorUserId) == null) {
			//no userid is problem
			final Messages msgs = Messages.get(request);
			msgs.addError(AppProperties.getProperty("efile.reassign.pick.user.reassign.data.txt"));
		}
		else {
			final Messages msgs = Messages.get(request);
			final Object [] args = {id, UserDisplayUtil.getUserDisplayName(investigatorUserId)};
			msgs.addInfo(AppProperties.getMessage("efile.reassign.complete.data.fmt.txt", args));
		}

		// Both outcomes lead to the same "reassignComplete" forward with a Close button, and the
		// message set above tells them apart.
		request.setAttribute("closeButtonLabel", AppProperties.getProperty("button.close.label.txt"));
		// MODAL_DIALOG is passed as the default layout for this request.
		final WindowLayout windowLayout = WindowLayout.getWindowLayout(request, WindowLayout.MODAL_DIALOG);
		return windowLayout.forwardToLayout(mapping, request, mapping.findForward("reassignComplete"));
	}

	@Override
    protected Capability getCreateEntityCapability() {
		// The capability the base class checks before it allows a new eFile to be created.
		return Capability.Create_EFile;
	}


	/**
	 * @see com.ralnoro.solutions.casemgmt.web.entity.BaseEntityAction#prepareRedirectAfterSave(com.ralnoro.solutions.casemgmt.web.entity.BaseEntityActionModel, java.lang.StringBuilder,
	 *      com.ralnoro.fsd.shared.util.QueryString)
	 */
	@Override
    protected void prepareRedirectAfterSave(final EFilingActionModel model, final StringBuilder url, final QueryString queryString) {
		// Nothing to do...
	}

	/**
	 * @see com.ralnoro.solutions.casemgmt.web.entity.AbstractEntityAction#getLogoffURL()
	 */
	@Override
    protected String getLogoffURL() {
		// A script URL rather than a page address, so following the logoff link runs
		// Reports.logoff() in the browser.
		return "javascript:Reports.logoff();";
	}

	/**
	 * @see com.ralnoro.solutions.casemgmt.web.entity.AbstractEntityAction#entityNotFound(org.apache.struts.action.ActionMapping,
	 *      org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
    protected ActionForward entityNotFound(final ActionMapping mapping, final ActionForm form,
			final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		final String message = AppProperties.getProperty("efile.error.notFound.txt");
		// Reported through entityError, while the no-longer-accessible case below goes through
		// entityInfo.
		return entityError(mapping, form, request, response, message);
	}

	/**
	 * @see com.ralnoro.solutions.casemgmt.web.entity.AbstractEntityAction#entityNoLongerAccessible(org.apache.struts.action.ActionMapping,
	 *      org.apache.struts.action.ActionForm, com.ralnoro.solutions.casemgmt.domain.BaseEntity, javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
    protected ActionForward entityNoLongerAccessible(final ActionMapping mapping, final ActionForm form,
		final BaseEntity entity, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		// The entity id is substituted into the message so the user can tell which eFile is meant.
		final String message = AppProperties.getMessage("efile.error.noLongerAccessible.fmt.txt",
			new Object[] { entity.getId() });
		return entityInfo(mapping, form, request, response, message);
	}

	/**
	 * @see com.ralnoro.solutions.casemgmt.web.entity.AbstractEntityAction#optimisticLockException(org.apache.struts.action.ActionMapping,
	 *      org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
    protected ActionForward optimisticLockException(final ActionMapping mapping, final ActionForm form,
			final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		// Shown when a save collides with a concurrent change to the same eFile.
		final String message = AppProperties.getProperty("efile.error.optimistic.lock.txt");
		return entityError(mapping, form, request, response, message);
	}

	/**
	 * @see com.ralnoro.solutions.casemgmt.web.entity.AbstractEntityAction#evaluationException(org.apache.struts.action.ActionMapping,
	 *      org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
    protected ActionForward evaluationException(final ActionMapping mapping, final ActionForm form,
			final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		// Evaluation failures and UI definition parse failures (below) show the same message key.
		final String message = AppProperties.getProperty("EvaluationException.message.txt");
		return entityError(mapping, form, request, response, message);
	}

	/**
	 * @see com.ralnoro.solutions.casemgmt.web.entity.AbstractEntityAction#uiDefinitionParseException(org.apache.struts.action.ActionMapping,
	 *      org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
    protected ActionForward uiDefinitionParseException(final ActionMapping mapping, final ActionForm form,
			final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		// Deliberately shares the evaluation message key, so the user sees no difference between
		// the two failures.
		final String message = AppProperties.getProperty("EvaluationException.message.txt");
		return entityError(mapping, form, request, response, message);
	}

	/**
	 * @see com.ralnoro.solutions.casemgmt.web.entity.AbstractEntityAction#isEditable(com.ralnoro.solutions.casemgmt.domain.BaseEntity)
	 */
	@Override
    protected boolean isEditable(final EFile entity) {
		// Editability is decided entirely by EntitySecurityUtil. view reads the result through
		// entity.isEditable().
		return EntitySecurityUtil.isEditable(entity);
	}

	/**
	 * @see com.ralnoro.solutions.casemgmt.web.entity.AbstractEntityAction#initializeSaveChangesConfirmation(com.ralnoro.solutions.casemgmt.web.util.SaveChangesConfirmationModel,
	 *      com.ralnoro.solutions.casemgmt.web.entity.AbstractEntityActionModel)
	 */
	@Override
    protected void initializeSaveChangesConfirmation(final SaveChangesConfirmationModel saveChangesConfirmationModel,
			final EFilingActionModel model) {
		// The text shown when the user is asked to confirm saving changes.
		saveChangesConfirmationModel.setMessage(AppProperties.getProperty("efile.saveConfirmation.txt"));
	}

	/**
	 * @see com.ralnoro.solutions.casemgmt.web.entity.AbstractEntityAction#getEntityObjectTypeID()
	 */
	@Override
    protected long getEntityObjectTypeID() {
		// eFiles are identified to the base class by the report object type id.
		return AppObjectTypes.REPORT_OBJECT_TYPE_ID.getObjectTypeID();
	}

	/**
	 * @see com.ralnoro.solutions.casemgmt.web.entity.AbstractEntityAction#getModelFromRequest(javax.servlet.http.HttpServletRequest)
	 */
	@Override
    protected EFilingActionModel getModelFromRequest(final HttpServletRequest request) {
		// The model is looked up from the request through the model's static accessor, not built
		// here; createModel is what constructs it.
		return EFilingActionModel.getFromRequest(request);
	}

	/**
	 * @param efileService the efileService to set
	 */
	public void setEfileService(final EFileService efileService) {
		// Must be called before the first request, because createModel passes this field into
		// every model.
		this.efileService = efileService;
	}

	/**
	 * @param reportService the reportService to set
	 */
	public void setReportService(final ReportService reportService) {
		// Setter injection for the report service field.
		this.reportService = reportService;
	}

}
