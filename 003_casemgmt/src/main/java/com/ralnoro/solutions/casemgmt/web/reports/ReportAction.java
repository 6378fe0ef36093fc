/*
 * Handles web requests for report entities on top of a generic entity action, with each request's
 * model built around the injected ReportService. execute registers the report page's scripts and
 * message keys, then hands off to the base dispatcher. view adds a workflow auto-open step, lock
 * and capability checks that can force a read-only redirect, and owner assignment. correct locks
 * the original report and builds a new draft correction from it, but only if the original is the
 * last report in its correction chain, then redirects to the draft.
 * checkForRequiredNewEntityProperties validates the parent fields given for a new report, and the
 * remaining overrides supply report-specific messages, capabilities and redirect parameters.
 */
package com.ralnoro.solutions.casemgmt.web.reports;

import com.ralnoro.fsd.shared.util.QueryString;
import com.ralnoro.fsd.shared.web.util.PageIncludes;
import com.ralnoro.solutions.casemgmt.cpb.util.UIContextUtil;
import com.ralnoro.solutions.casemgmt.dao.util.DBField;
import com.ralnoro.solutions.casemgmt.domain.AppObjectTypes;
import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.domain.Lock;
import com.ralnoro.solutions.casemgmt.domain.Report;
import com.ralnoro.solutions.casemgmt.domain.ReportReadyCode;
import com.ralnoro.solutions.casemgmt.i18n.AppProperties;
import com.ralnoro.solutions.casemgmt.service.LockService;
import com.ralnoro.solutions.casemgmt.service.ReportService;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.util.Capability;
import com.ralnoro.solutions.casemgmt.util.EntitySecurityUtil;
import com.ralnoro.solutions.casemgmt.util.SecurityUtil;
import com.ralnoro.solutions.casemgmt.util.UserDisplayUtil;
import com.ralnoro.solutions.casemgmt.util.WorkflowProcessItems;
import com.ralnoro.solutions.casemgmt.web.entity.AbstractEntityAction;
import com.ralnoro.solutions.casemgmt.web.entity.AbstractEntityForm;
import com.ralnoro.solutions.casemgmt.web.util.SaveChangesConfirmationModel;
import com.ralnoro.solutions.casemgmt.web.util.ViewMode;
import com.ralnoro.solutions.casemgmt.web.util.WebUtil;
import com.ralnoro.solutions.casemgmt.web.util.WindowLayout;
import com.ralnoro.solutions.cpb.exception.UIDefinitionNotFoundException;
import com.ralnoro.solutions.cpb.messages.Messages;
import com.ralnoro.solutions.cpb.web.runtime.WebUIContext;
import com.ralnoro.workflow.framework.client.Task;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.KeyValue;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * The generic arguments tie this action to the Report entity, the ReportsForm form and
 * ReportsActionModel, which every model-based method here works through.
 */
public class ReportAction
        extends AbstractEntityAction<Report, ReportsForm, ReportsActionModel> {

    /**
     * Injected through the setter; createModel passes whatever value is set at that moment into
     * each new model, and correct also calls it directly for the correction-chain lookup.
     */
    protected ReportService reportService;

    public ReportService getReportService() {
        return reportService;
    }

    public void setReportService(ReportService reportService) {
        this.reportService = reportService;
    }

    @Override
    protected ReportsActionModel createModel(ActionMapping mapping,
            ReportsForm form,
            HttpServletRequest request,
            HttpServletResponse response) {
        // A fresh model is built for each call, sharing only the injected service.
        return new ReportsActionModel(reportService);
    }

    @Override
    public ActionForward execute(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {

        // The resources are registered on the request's PageIncludes before delegating, so they
        // are available to whichever command the base class dispatches to.
        PageIncludes pageIncludes = PageIncludes.getPageIncludes(request);
        pageIncludes.includeJavaScript("/report/Reports.js");
        pageIncludes.includeJavaScript("/report/ReportCommon.js");
        pageIncludes.includeJavaScript("/report/PreviewReport.js");
        pageIncludes.includeJavaScript("/search/WebSearch.js");
        pageIncludes.includeJavaScript("/shared/workflow/WorkflowCommon.js");
        pageIncludes.includeJavaScript("/dwr/interface/SelectableTableModelService.js");
        pageIncludes.includeJavaScript("/dwr/interface/WorkflowUIService.js");
        pageIncludes.includeProperty("report.title.txt");
        pageIncludes.includeProperty("case.noStatusChanges.txt");
        pageIncludes.includeProperty("report.generate.print.report.confirmation.txt");
        pageIncludes.includeProperty("report.not.visible.error.txt");
        pageIncludes.includeProperty("search.select.a.report.txt");
        pageIncludes.includeProperty("search.select.an.incident.txt");
        pageIncludes.includeProperty("search.select.a.subject.txt");

        return super.execute(mapping, form, request, response);
    }

    @Override
    public ActionForward view(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {

        ReportsActionModel model = getModelFromRequest(request);
        Report entity = model.getEntity();
        // The mode is fixed before the base view runs: a report that is not editable is always
        // shown read-only, whatever mode the request asked for.
        ViewMode viewMode = (entity.isEditable() ? ViewMode.getViewMode(request) : ViewMode.READ_ONLY);
        ActionForward returnForward = super.view(mapping, form, request, response);
        // A null forward from the base view ends handling here, with none of the checks below.
        if (returnForward == null) {
            return null;
        }

        WorkflowProcessItems wpi = WorkflowProcessItems.getOrCreateProcessItems(model.getEntityUIContext(), entity);
        // Only a saved report opened for editing, whose workflow has a root task, gets the
        // automatic open transition.
        if (viewMode == ViewMode.EDITABLE && entity.isSaved()) {
            Task task = wpi.getRoot();
            if (task != null) {
                boolean statusChanged = ServiceLocator.getWorkflowService().
                        applyAutoOpenEntityTransition(entity, task, wpi.getWorkableTasks(), wpi.getStartedTasks());
                // When the transition changes the status, the cached UI context is dropped and
                // view is re-entered so the page is rebuilt from the new state; this repeats until
                // the workflow service reports no change.
                if (statusChanged) {
                    model.clearEntityUIContext();
                    return view(mapping, form, request, response);
                }

            }
        }

        Messages msgs = Messages.getMessagesFromRedirect(request);
        if (entity.isSaved()) {
            // A lock only counts here when another user holds it; a lock held by the current user
            // does not block editing.
            boolean isLocked = entity.isLocked()
                    && !entity.getLockUserId().equals(SecurityUtil.getCurrentUserId());
            // Example: user B holds the lock and user A asks for edit mode, so A gets an info
            // message naming the report id and B's display name and is sent to the read-only view.
            // A user without Edit_Report is redirected too, but without a message. A request that
            // is already read-only never takes this branch, so the redirected view does not
            // redirect again.
            if ((isLocked || !Capability.Edit_Report.isCurrentUserCapable()) && !viewMode.isReadOnly()) {
                if (isLocked) {
                    Object[] args = {entity.getId(),
                            UserDisplayUtil.getUserDisplayName(entity.getLockUserId())};
                    msgs.addInfo(AppProperties.getMessage("report.error.locked.fmt", args));
                    Messages.setMessagesForRedirect(msgs, request);
                }
                redirectToReadOnlyView(request, response);
                return null;
            }
        }

        // In edit mode, a saved report without an owner is assigned to the current user
        if (viewMode == ViewMode.EDITABLE) {
            request.setAttribute("logoffURL", getLogoffURL());
            // The owner is stored through the service first, then copied onto the in-memory
            // entity, and the UI context is repopulated so the page shows the new owner.
            if (entity.isSaved() && StringUtils.isBlank(entity.getOwnerUserId())) {
                ServiceLocator.getReportService().setOwnerUserId(
                        entity.getKey(), SecurityUtil.getCurrentUserId());
                entity.setOwnerUserId(SecurityUtil.getCurrentUserId());
                UIContextUtil.populateUIContext(model.getEntityUIContext(), model.getEntity());
            }
        }
        return returnForward;
    }

    /**
     * Same as save; after saving, prepareRedirectAfterSave adds the workflow-commit flag and any
     * e-file key to the redirect.
     */
    public ActionForward commit(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {

        return save(mapping, form, request, response);

    }

    /**
     * Takes the entity lock on the original report before anything else. If another user already
     * holds it, the user gets a message and a read-only redirect. Otherwise a new draft is built
     * and saved only when the original is the last report in its correction chain. If it is not, a
     * message naming the newest correction is shown instead. Each path that goes on past the lock
     * check releases the lock before it returns.
     */
    public ActionForward correct(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        ReportsActionModel model = getModelFromRequest(request);
        Report originalEntity = model.getEntity();
        Report entity = null;
        AbstractEntityForm entityForm = (AbstractEntityForm) form;

        LockService ls = ServiceLocator.getLockService();
        Lock lock = ls.lockEntity(originalEntity.getHandle());

        if (lock.isAlreadyLocked() && !lock.userHasLock(SecurityUtil.getCurrentUserId())) {
            Messages msgs = Messages.getMessagesFromRedirect(request);
            msgs.addInfo(getCantGetLockForCorrectionMessage(originalEntity, lock.getLockedByUserID()));
            Messages.setMessagesForRedirect(msgs, request);
            redirectToReadOnlyView(request, response);
            return null;
        }

        Report lastInChain = reportService.getLastReportInCorrectionChain(originalEntity.getRootRk());
        // Keys are compared with equals, so the original must be the very report returned for its
        // root key; correcting an earlier report in the chain goes to the else branch.
        if (lastInChain != null && lastInChain.getKey().equals(originalEntity.getKey())) {

            ViewMode.setViewMode(ViewMode.EDITABLE, request);
            // The form is switched to the new-entity screen so the correction opens on the screen
            // used for new reports.
            entityForm.setScreenId(model.getScreenIdForNewEntity());

            WebUIContext uiContext = null;
            String uiContextId = entityForm.getUiContextId();
            if (uiContextId != null) {
                // the form's UI context is the original report's, which the correction does not take
                model.clearEntityUIContext();
            }

            String screenId = model.getScreenIdForRequest(model.getScreenIdForNewEntity());

            // The layout is used only for the error forward if the UI definition cannot be found.
            WindowLayout windowLayout = WindowLayout.getWindowLayout(request, WindowLayout.MODAL_DIALOG);

            // A new entity and UI context are built from the original report's UI definition.
            if (uiContext == null) {
                entity = model.createEntity();

                // Copy the original report's fields to the correction
                setFieldsBasedOnOriginal(entity, originalEntity);

                // The form now points at the correction's key, not the original's.
                entityForm.setKey(entity.getKey().toString());

                ActionMessages errors = getErrors(request);
                try {
                    // The UI context is built from the original report's UI definition file, so
                    // the correction uses the same definition as the report it replaces.
                    uiContext = model.createNewEntityUIContext(originalEntity.getUserInterfaceDefFileName(),
                            entity,
                            screenId,
                            errors);
                }
                catch (UIDefinitionNotFoundException e) {
                    log.error(e.getMessage(), e);
                    // No correction will be saved on this path, so the original's lock is released
                    // before the error forward.
                    ls.unlockEntity(originalEntity.getHandle(), SecurityUtil.getCurrentUserId());
                    return uiDefinitionNotFoundException(mapping, entityForm, request, response, e, windowLayout);
                }
                // Any errors gathered while the UI context was built are saved on the request.
                saveErrors(request, errors);
                entityForm.setUiContextId(uiContext.getUIContextId());
            } else {
                // Copy the original report's fields to the correction
                entity = model.getEntity();
                setFieldsBasedOnOriginal(entity, originalEntity);
            }

            model.setEntity(entity);
            // The draft is saved before the redirect URL is built, so the URL's key refers to a
            // stored report.
            model.saveEntity(entity, uiContext);

            // Example: a correction with key 123 gives "Report.do?command=view&key=123&viewMode="
            // followed by the string form of ViewMode.EDITABLE.
            StringBuilder url = new StringBuilder(
                    "Report.do?command=view"
                            + "&key=").
                    append(entity.getKey()).
                    append("&viewMode=").append(ViewMode.EDITABLE);
            // When the report selected in the calling page differs from the one being corrected,
            // an info note naming the original's id is carried across the redirect; with no
            // selectedKey parameter no note is added.
            String selectedReportKey = request.getParameter("selectedKey");
            if (selectedReportKey != null) {
                String origKeyStr = originalEntity.getKey().toString();
                if (!selectedReportKey.equals(origKeyStr)) {
                    String key = "report.correct.clonedReportNote.fmt";
                    Object values[] = {originalEntity.getId()};
                    ActionMessage msg = new ActionMessage(key, values);
                    WebUtil.addInfoMessage(request, msg);
                    Messages.setMessagesForRedirect(request);
                }
            }
            // The original's lock is released before the redirect to the new draft.
            ls.unlockEntity(originalEntity.getHandle(), SecurityUtil.getCurrentUserId());
            response.sendRedirect(url.toString());
            // The response is already committed by the redirect, so no forward is returned.
            return null;
        } else {
            Messages msgs = Messages.getMessagesFromRedirect(request);
            // Names both the report the user tried to correct and the newest correction in its
            // chain.
            msgs.addInfo(getCorrectionAlreadyMadeMessage(originalEntity, lastInChain));
            Messages.setMessagesForRedirect(msgs, request);
            ls.unlockEntity(originalEntity.getHandle(), SecurityUtil.getCurrentUserId());
            redirectToReadOnlyView(request, response);
            return null;
        }

    }

    /**
     * Builds the message from the report's id and the display name of the user who holds the lock.
     */
    private String getCantGetLockForCorrectionMessage(Report report, String lockedUserID) {
        Object[] args = {report.getId(),
                UserDisplayUtil.getUserDisplayName(lockedUserID)};
        return AppProperties.getMessage("report.error.cantGetLockToCorrect.fmt", args);
    }

    /**
     * Copies every field of the previous report except those that identify or track a single
     * report: id, key, status code, e-file sequence number, previous-report link, prepared date
     * and agency reference id. Field names are matched exactly and case-sensitively against the
     * keys from getAllFields. The code then resets the per-report state and links the correction
     * back to the report it corrects.
     */
    private void setFieldsBasedOnOriginal(Report correction, Report previousReport) {
        Map<String, Object> allFields = previousReport.getAllFields();
        Iterator<String> fieldNameIter = allFields.keySet().iterator();

        while (fieldNameIter.hasNext()) {
            String key = fieldNameIter.next();
            if (
                    !key.equals("RR.RR_ID") &&
                            !key.equals("RR.RR_RK") &&
                            !key.equals("RR.RR_STATUS_CD") &&
                            !key.equals("RR.EFILE_REPORT_SEQ_NO") &&
                            !key.equals("RR.PREV_RR_RK") &&
                            !key.equals("RR.X_PREPARED_DT") &&
                            !key.equals("RR.RR_AGENCY_REF_ID")) {
                correction.setField(key, previousReport.getField(key));
            }
        }

        // With the owner cleared, view assigns the correction to whoever first opens it in edit
        // mode after it is saved.
        correction.setCreateTimestamp(null);
        correction.setOwnerUserId(null);

        correction.setCorrection(true);
        // Every correction starts as a draft, whatever ready state the original had.
        correction.setReportReadyCode(ReportReadyCode.DRAFT);

        correction.setStatusCode(null);
        correction.setEfileKey(null);

        // The previous report's key becomes the correction's previous-report link; this is what
        // ties the two reports into one correction chain.
        correction.setPrevRk(previousReport.getKey());
    }

    /**
     * Message arguments, in order, are the original report's id and then the newest correction's
     * id.
     */
    protected String getCorrectionAlreadyMadeMessage(Report report, Report mostRecentCorrection) {
        Object[] args = {report.getId(), mostRecentCorrection.getId()};
        return AppProperties.getMessage("report.error.correctionExists.fmt", args);
    }

    @Override
    protected Capability getCreateEntityCapability() {
        return Capability.Create_Report;
    }

    @Override
    protected void prepareRedirectAfterSave(ReportsActionModel model, StringBuilder url, QueryString queryString) {
        // The workflow-commit flag is always added, as "true" or "false"; the e-file key is added
        // only when the form holds a non-blank value.
        queryString.setParameter("commitWorkflowChanges", Boolean.toString(model.isCommitWorkflowChanges()));
        String efileKey = model.getForm().getEfileKey();
        if (StringUtils.isNotBlank(efileKey)) {
            queryString.setParameter("efileKey", efileKey);
        }
    }

    @Override
    protected String getLogoffURL() {
        // A script URL rather than a page, calling the logoff function from the Reports script
        // that execute registers.
        return "javascript:Reports.logoff();";
    }

    @Override
    protected ActionForward entityNotFound(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {
        String message = AppProperties.getProperty("report.error.notFound.txt");
        return entityError(mapping, form, request, response, message);
    }

    @Override
    protected ActionForward entityNoLongerAccessible(ActionMapping mapping, ActionForm form, BaseEntity entity, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Reported as information rather than an error, and includes the entity's id.
        String message = AppProperties.getMessage("report.error.noLongerAccessible.fmt.txt",
                new Object[]{entity.getId()});
        return entityInfo(mapping, form, request, response, message);
    }

    @Override
    protected ActionForward optimisticLockException(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {
        String message = AppProperties.getProperty("report.error.optimistic.lock.txt");
        return entityError(mapping, form, request, response, message);
    }

    @Override
    protected ActionForward evaluationException(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {
        String message = AppProperties.getProperty("EvaluationException.message.txt");
        return entityError(mapping, form, request, response, message);
    }

    @Override
    protected ActionForward uiDefinitionParseException(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {
        // Uses the same message as evaluationException, so the user cannot tell these two failures
        // apart.
        String message = AppProperties.getProperty("EvaluationException.message.txt");
        return entityError(mapping, form, request, response, message);
    }

    @Override
    protected boolean isEditable(Report entity) {
        // Editability is decided by EntitySecurityUtil rather than by the entity's own isEditable,
        // which view uses.
        return EntitySecurityUtil.isEditable(entity);
    }

    @Override
    protected void initializeSaveChangesConfirmation(SaveChangesConfirmationModel saveChangesConfirmationModel,
            ReportsActionModel model) {
        saveChangesConfirmationModel.setMessage(AppProperties.getProperty("report.saveConfirmation.txt"));
    }

    @Override
    protected long getEntityObjectTypeID() {
        return AppObjectTypes.REPORT_OBJECT_TYPE_ID.getObjectTypeID();
    }

    @Override
    protected ReportsActionModel getModelFromRequest(HttpServletRequest request) {
        return ReportsActionModel.getFromRequest(request);
    }

    /**
     * Returns null when all checks pass; each failed check returns an error forward with its own
     * message. Both parent fields must be present with non-null values, the parent key must parse
     * as a long, and the parent type must be CASE or INCIDENT. The parent's create timestamp is
     * then copied onto the new report.
     */
    @Override
    protected ActionForward checkForRequiredNewEntityProperties(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response,
            Report report,
            List<KeyValue> initialFieldValues)
            throws Exception {
        final String PARENT_OBJECT_RK_FIELD = DBField.RR_PARENT_OBJECT_RK.getQualifiedFieldName();
        final String PARENT_OBJECT_NM_FIELD = DBField.RR_PARENT_OBJECT_NM.getQualifiedFieldName();
        final String REQUIRED_FIELDS[] = {
                PARENT_OBJECT_RK_FIELD,
                PARENT_OBJECT_NM_FIELD};

        for (String requiredField : REQUIRED_FIELDS) {
            // Presence is tested through getValue, so a field listed with a null value counts as
            // missing.
            if (!containsKey(initialFieldValues, requiredField)) {
                String message = AppProperties.getMessage("report.error.fieldRequired.fmt.txt",
                        new Object[]{requiredField});
                return entityError(mapping, form, request, response, message);
            }
        }

        // Example: "42" parses to 42, but "abc" throws NumberFormatException and returns the
        // invalid-parent-key message, which includes the raw text.
        String parentKeyObj = (String) getValue(initialFieldValues, PARENT_OBJECT_RK_FIELD);
        Long parentKey = null;
        try {
            parentKey = Long.parseLong(parentKeyObj);
        } catch (NumberFormatException nfe) {
            String message = AppProperties.getMessage("report.error.invalidParentRk.fmt",
                    parentKeyObj);
            return entityError(mapping, form, request, response, message);
        }
        Object parentType = getValue(initialFieldValues, PARENT_OBJECT_NM_FIELD);
        // Field names are looked up case-insensitively, but the type value must match the enum's
        // string form exactly, so a different letter case is rejected.
        if (parentType != null
                && (EntityType.CASE.toString().equals(parentType)
                || EntityType.INCIDENT.toString().equals(parentType))) {

            String type = (String) parentType;
            // Get the parent's timestamp
            Timestamp createTimestamp = getModelFromRequest(request).getParentCreateTimestamp(parentKey, type);
            // Mark the report with the parent's timestamp
            report.setParentCreateTimestamp(createTimestamp);
            return null;
        } else {
            // The message argument is the field's name, not the rejected value.
            String message = AppProperties.getMessage("report.error.invalidParentName.txt",
                    new Object[]{PARENT_OBJECT_NM_FIELD});
            return entityError(mapping, form, request, response, message);
        }
    }

    /**
     * True only when the field is present and its value is non-null.
     */
    private static final boolean containsKey(List<KeyValue> fields, String field) {
        return getValue(fields, field) != null;
    }

    /**
     * A linear scan that matches keys case-insensitively and returns the first match, so a
     * duplicate field name never overrides an earlier entry; an empty list or a missing field
     * gives null.
     */
    private static final Object getValue(List<KeyValue> fields, String key) {
        for (KeyValue keyValue : fields) {
            if (key.equalsIgnoreCase(keyValue.getKey().toString())) {
                return keyValue.getValue();
            }
        }
        return null;
    }

}
