package com.ralnoro.solutions.casemgmt.web.entity;

import com.ralnoro.fsd.shared.util.QueryString;
import com.ralnoro.fsd.shared.web.util.HTMLUtil;
import com.ralnoro.fsd.shared.web.util.PageIncludes;
import com.ralnoro.solutions.casemgmt.cpb.util.ComponentUtil;
import com.ralnoro.solutions.casemgmt.cpb.util.UIContextUtil;
import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.Case;
import com.ralnoro.solutions.casemgmt.domain.EntityType;
import com.ralnoro.solutions.casemgmt.domain.FieldDefinition;
import com.ralnoro.solutions.casemgmt.domain.Incident;
import com.ralnoro.solutions.casemgmt.domain.Lock;
import com.ralnoro.solutions.casemgmt.domain.Party;
import com.ralnoro.solutions.casemgmt.exception.ConfigurationException;
import com.ralnoro.solutions.casemgmt.exception.InvalidFieldValueException;
import com.ralnoro.solutions.casemgmt.exception.OptimisticLockException;
import com.ralnoro.solutions.casemgmt.i18n.AppProperties;
import com.ralnoro.solutions.casemgmt.service.LockService;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.util.Capability;
import com.ralnoro.solutions.casemgmt.util.DomainUtil;
import com.ralnoro.solutions.casemgmt.util.EntitySecurityUtil;
import com.ralnoro.solutions.casemgmt.util.SecurityUtil;
import com.ralnoro.solutions.casemgmt.util.UserDisplayUtil;
import com.ralnoro.solutions.casemgmt.web.action.AbstractAction;
import com.ralnoro.solutions.casemgmt.web.util.Breadcrumb;
import com.ralnoro.solutions.casemgmt.web.util.BreadcrumbUtil;
import com.ralnoro.solutions.casemgmt.web.util.SaveChangesConfirmationModel;
import com.ralnoro.solutions.casemgmt.web.util.ViewMode;
import com.ralnoro.solutions.casemgmt.web.util.WebUtil;
import com.ralnoro.solutions.casemgmt.web.util.WindowLayout;
import com.ralnoro.solutions.cpb.exception.UIDefinitionNotFoundException;
import com.ralnoro.solutions.cpb.messages.MessageType;
import com.ralnoro.solutions.cpb.messages.Messages;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIDefinitionParseException;
import com.ralnoro.solutions.cpb.web.runtime.ScreenRenderer;
import com.ralnoro.solutions.cpb.web.runtime.WebUIContext;
import com.ralnoro.solutions.cpb.web.services.WebCPBServiceLocator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.KeyValue;
import org.apache.commons.collections.keyvalue.DefaultKeyValue;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 *
 * @param <E> The entity class that extends {@link BaseEntity}.
 * @param <F> The form class that extends {@link AbstractEntityForm}.
 * @param <M> The model class that extends {@link AbstractEntityActionModel}.
 */
public abstract class AbstractEntityAction<E extends BaseEntity, F extends AbstractEntityForm, M extends AbstractEntityActionModel<E, F>>
        extends AbstractAction<F, M> {
    private static final Logger LOGGER = Logger.getLogger(AbstractEntityAction.class);

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        ActionForward forward = null;
        F entityForm = (F) form;
        try {
            // perform any handling for registered commands
            forward = super.execute(mapping, form, request, response);

            // if we made it this far with no errors, the save was successful
            //   and we're viewing the entity after a save was just completed.
            //   let's add an informational message notifying the user of the
            //   successful save.
            if (Boolean.TRUE.toString().equals(request.getParameter("saved"))) {
                // we don't want to display the saved message more than once, so look
                //   to see if any messages are already in the request and don't
                //   display a message if there already is one.
                Messages messages = Messages.getMessagesFromRedirect(request);
                // Any message carried over from the redirect, of any kind, suppresses the generic
                // success message so the user never sees two save notices.
                if ((messages.getErrorCount() == 0) && (messages.getWarningCount() == 0) &&
                        (messages.getInfoCount() == 0)) {
                    M model = getModelFromRequest(request);
                    messages.addStatus(model.getSaveSuccessfulMessage());
                }
            }

            // Runs on every request so that saves made in other windows, reported through the
            // caseSaved, incidentSaved or partySaved parameters, show up here too.
            addSaveEntityMessages(request);
        } catch (EntityNotFoundException e) {
            log.error("", e);
            return entityNotFound(mapping, form, request, response);
        } catch (EntityNoLongerAccessibleException e) {
            log.error("", e);
            return entityNoLongerAccessible(mapping, form, e.getEntity(), request, response);
        } catch (OptimisticLockException e) {
            log.error("", e);
            return optimisticLockException(mapping, form, request, response);
        } catch (EvaluationException e) {
            log.error(e.getMessage(), e);
            return evaluationException(mapping, form, request, response);
        } catch (UIDefinitionParseException e) {
            log.error(e.getMessage(), e);
            return uiDefinitionParseException(mapping, form, request, response);
        } catch (ConfigurationException e) {
            // An error caused by a UI definition cannot be shown inside a modal dialog, so the
            // layout is switched to the main dialog before the error page is chosen.
            if (e.isUidefRelated()) {
                WindowLayout windowLayout = WindowLayout.getWindowLayout(request);
                if (windowLayout == WindowLayout.MODAL_DIALOG) {
                    WindowLayout.setWindowLayout(WindowLayout.MAIN_DIALOG, request);
                }
            }

            log.error(e.getMessage(), e);
            return configurationException(mapping, entityForm, request, response, e);
        } catch (UIDefinitionNotFoundException e) {
            log.error(e.getMessage(), e);
            return uiDefinitionNotFoundException(mapping, entityForm, request, response, e);
        }

        // Runs after super.execute so the form reflects any layout or view mode change a command
        // made, for example a new entity switched to the main dialog.
        entityForm.setWindowLayout(WindowLayout.getWindowLayout(request).name());
        entityForm.setViewMode(ViewMode.getViewMode(request).name());

        // include JavaScript file for background overlay
        PageIncludes pageIncludes = PageIncludes.getPageIncludes(request);
        pageIncludes.includeJavaScript("/ext/cpbcore/bgoverlay/BackgroundOverlay.js");

        // include JavaScript file for please wait dialog
        pageIncludes.includeJavaScript("/ext/cpbcore/pleasewait/PleaseWait.js");
        pageIncludes.includeProperty("pleaseWait.txt");

        // include cross-browser utility
        pageIncludes.includeJavaScript("/ext/cpbcore/util/FormUtil.js");
        pageIncludes.includeJavaScript("/ext/cpbcore/browser/BrowserUtil.js");
        pageIncludes.includeJavaScript("/ext/cpbcore/browser/URL.js");
        pageIncludes.includeJavaScript("/ext/cpbcore/browser/QueryString.js");
        pageIncludes.includeJavaScript("/ext/cpbcore/browser/Event.js");

        // Include JavaScript files for save changes confirmation and report correction
        pageIncludes.includeJavaScript("/components/util/SaveChangesConfirmation.js");
        pageIncludes.includeJavaScript("/components/util/ConfirmReportCorrection.js");

        // Include JavaScript file for Comment utils
        pageIncludes.includeJavaScript("/shared/Comments.js");

        // include localized properties for use in the javascript
        pageIncludes.includeProperty("comments.title.txt");
        pageIncludes.includeProperty("attachments.title.txt");
        pageIncludes.includeProperty("case.title.txt");
        pageIncludes.includeProperty("report.title.txt");
        pageIncludes.includeProperty("rr.title.txt");
        pageIncludes.includeProperty("case.toDoList.txt");
        pageIncludes.includeProperty("incident.title.txt");
        pageIncludes.includeProperty("party.title.txt");
        pageIncludes.includeProperty("debug.title.txt");

        return forward;
    }

    /**
     * Each of the three parameters is optional and handled on its own. A blank value is ignored, a
     * non-numeric one makes parseLong throw NumberFormatException, and an entity that can no
     * longer be found adds no message.
     */
    public static void addSaveEntityMessages(HttpServletRequest request) {
        Object[] args;

        Messages messages = Messages.get(request);
        String entityKeyStr = StringUtils.trimToNull(request.getParameter("caseSaved"));
        if (entityKeyStr != null) {
            Long entityKey = Long.parseLong(entityKeyStr);

            Case entity = ServiceLocator.getCaseService().getCase(entityKey, false);
            if (entity != null) {
                // show a simple save successful message
                args = new Object[]{entity.getId()};
                // Duplicate checking matters because the same request can reach here more than
                // once, for example when save forwards to view.
                addMessageIfNotADuplicate(messages, MessageType.STATUS,
                        AppProperties.getMessage("case.saveSuccessful.fmt.txt", args));
            }
        }

        entityKeyStr = StringUtils.trimToNull(request.getParameter("incidentSaved"));
        if (entityKeyStr != null) {
            Long entityKey = Long.parseLong(entityKeyStr);

            Incident entity = ServiceLocator.getIncidentService().getIncident(entityKey, false);
            if (entity != null) {
                // show a simple save successful message
                args = new Object[]{entity.getId()};
                addMessageIfNotADuplicate(messages, MessageType.STATUS,
                        AppProperties.getMessage("incident.saveSuccessful.fmt.txt", args));
            }
        }

        entityKeyStr = StringUtils.trimToNull(request.getParameter("partySaved"));
        if (entityKeyStr != null) {
            Long entityKey = Long.parseLong(entityKeyStr);

            Party entity = ServiceLocator.getPartyService().getParty(entityKey, false);
            if (entity != null) {
                // show a simple save successful message
                args = new Object[]{entity.getId()};
                addMessageIfNotADuplicate(messages, MessageType.STATUS,
                        AppProperties.getMessage("party.saveSuccessful.fmt.txt", args));
            }
        }
    }

    /**
     * Check to see if the message already exists for this type. If not, add it.
     */
    protected static void addMessageIfNotADuplicate(Messages messages, MessageType type, String msg) {
        /* Add the message if does not already exist */
        if (!messages.contains(type, msg)) {
            messages.add(type, msg);
        }
    }

    public ActionForward debug(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        M model = getModelFromRequest(request);
        E entity = model.getEntity();

        request.setAttribute("entity", entity);

        // defaults to the modal dialog layout
        WindowLayout windowLayout = WindowLayout.getWindowLayout(request, WindowLayout.MODAL_DIALOG);
        return windowLayout.forwardToLayout(mapping, request, mapping.findForward("debug"));
    }

    @Override
    protected final ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        return view(mapping, form, request, response);
    }

    /**
     * Validates and saves the changes made to the entity. If validation fails, the view action is forwarded to so the
     * user can fix the errors. If the save is successful, it redirects back to this action's view action. If the
     * entity is new and an error occurs while saving it, then it maintains the new entity window layout (editing the
     * entity has been disabled, but the user can still cancel).
     */
    public final ActionForward save(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        ActionForward forward = saveImpl(mapping, form, request, response);

        //If there are errors, reset the transient screen state so the UI is re-rendered
        //  with the original data. Otherwise, the transient screen state will get
        //  rendered (when we inject values into it which were posted by the form which might
        //  be bad formatting that we want to eliminate).
        if (forward != null && WebUtil.hasPageErrors(request)) {
            F entityForm = (F) form;
            M model = getModelFromRequest(request);
            WebUIContext uiContext = model.getEntityUIContext();
            String screenId = entityForm.getScreenId();

            LOGGER.debug("Resetting transient state for screen " + screenId);
            UIContextUtil.resetTransientScreenState(uiContext, screenId);
        }

        return forward;
    }

    private ActionForward saveImpl(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        F entityForm = (F) form;
        M model = getModelFromRequest(request);
        WebUIContext uiContext = model.getEntityUIContext();

        // With no UI context in the session there is nothing to validate or save, so the entity is
        // just shown again.
        if (uiContext == null) {
            return view(mapping, form, request, response);
        }

        E entity = model.getEntiyFromUIContext(uiContext);

        model.setEntity(entity);
        boolean newEntity = Boolean.TRUE.toString().equals(entityForm.getIsNewEntity());

        // Copies the posted form values into the UI context. It must run before validation, which
        // checks the context and not the form.
        model.updateUIContextOnceForRequest();

        String screenId = entityForm.getScreenId();
        ActionMessages errors = getErrors(request);
        ActionMessages warnings = getMessages(request);

        // A draft save passes validation problems along as warnings only, so an incomplete entity
        // can still be stored.
        if (!entityForm.getIsDraftMode()) {
            uiContext.validate(screenId, errors);
        } else {
            uiContext.validate(screenId, warnings);
            if (!warnings.isEmpty()) {
                WebUtil.setWarningMessagesWithSaveMessage(request, warnings, entity);
            }
        }
        //continue only if validation produced no errors
        if (errors.isEmpty()) {
            model.populateEntity(entity, uiContext);

            // A new entity the user would not be allowed to see after saving is rejected before
            // anything is stored.
            if (!entity.isSaved() && !EntitySecurityUtil.isAccessible(entity)) {
                errors.add("org.apache.struts.action.ERROR",
                        new ActionMessage(model.getInvalidNewEntityMessageKey()));

                // If the entity is new and it can't be saved then maintain the new entity window layout (editing
                //   the entity has been disabled, but the user can still cancel).
                if (newEntity) {
                    WindowLayout.setWindowLayout(WindowLayout.MODAL_DIALOG, request);
                }
            }

            // Checked again because the accessibility check above may have added an error.
            if (errors.isEmpty()) {
                // Finishing a new entity does not store it here. The new-entity context is cloned
                // onto the viewing screen and the view is shown, so the user completes the fields
                // there.
                if (newEntity) {
                    WindowLayout windowLayout = WindowLayout.getWindowLayout(request);

                    // render the new entity page in the main dialog layout rather than a dialog or popup
                    if ((windowLayout == WindowLayout.MODAL_DIALOG) || (windowLayout == WindowLayout.POPUP_WINDOW)) {
                        WindowLayout.setWindowLayout(WindowLayout.MAIN_DIALOG, request);
                    }

                    screenId = model.getScreenIdForViewingEntity();
                    // The form must point at the cloned context and its screen, otherwise the next
                    // post would go back to the new-entity context.
                    uiContext = model.cloneNewEntityUIContextAndPopulate(uiContext, entity, screenId, errors);
                    entityForm.setUiContextId(uiContext.getUIContextId());
                    entityForm.setScreenId(screenId);

                    Messages messages = Messages.get(request);
                    messages.addStatus(model.getFinishCreatingMessage());

                    return view(mapping, form, request, response);
                } else {
                    //process pre save event
                    model.processPreSaveEvent(uiContext, screenId);

                    //save changes to runtime model
                    model.saveEntity(entity, uiContext);

                    //populate the description and show success messages if the event is defined
                    //  this is done generically beyond the implementation of the actual save event
                    if (entityForm.getIsDraftMode()) {
                        model.processSaveDraftEvent(uiContext, screenId);
                    } else {
                        model.processSaveEvent(uiContext, screenId);
                    }

                    //save tabGroup selections in session, so that they won't get reset
                    ComponentUtil.setActiveTabsInSession(request);
                    Messages.setMessagesForRedirect(request);

                    //redirect to view action
                    sendRedirectAfterSave(mapping, form, request, response);
                    //remove this edit from the session
                    WebCPBServiceLocator.getCPBRuntimeService().removeUIContext(uiContext.getUIContextId(), request);
                    return null;
                }
            }
        }

        /* If errors occurred, don't add a breadcrumb. */
        BreadcrumbUtil.unmarkCurrentBreadcrumbForRemoval(request);

        WebUtil.setErrorMessages(request, errors);

        // A failed save of a new entity goes back to the new-entity flow, not the view. A modal
        // dialog is replaced by the main dialog there.
        if (newEntity) {
            // If the entity is new and the window layout is modal,
            //   then switch to the main dialog layout.
            WindowLayout windowLayout = WindowLayout.getWindowLayout(request);
            if (windowLayout == WindowLayout.MODAL_DIALOG) {
                WindowLayout.setWindowLayout(WindowLayout.MAIN_DIALOG, request);
            }

            return newEntity(mapping, form, request, response);
        } else {
            return view(mapping, form, request, response);
        }
    }

    /**
     * Validates and saves the changes made to the entity as a draft. If validation fails, the view action is forwarded
     * to so the user can fix the errors. If the save is successful, it redirects back to this action's view action. If
     * the entity is new and an error occurs while saving it, then it maintains the new entity window layout (editing
     * the entity has been disabled, but the user can still cancel).
     */
    public final ActionForward saveDraft(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        // The draft flag is set on the form so the shared save path validates with warnings and
        // fires the save-draft event.
        F entityForm = (F) form;
        entityForm.setIsDraftMode(Boolean.TRUE);
        return save(mapping, entityForm, request, response);
    }

    /**
     * Creates a new, uninitialized entity and forwards to the UI for editing it.
     */
    public ActionForward newEntity(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        // defaults to the modal dialog layout
        WindowLayout windowLayout = WindowLayout.getWindowLayout(request, WindowLayout.MODAL_DIALOG);

        // The capability check needs the layout so an unauthorized page is shown in the same kind
        // of window.
        ActionForward unauth = WebUtil.capabilityCheckWithForward(getCreateEntityCapability(), request,
                windowLayout);
        if (unauth != null) {
            return unauth;
        }

        F entityForm = (F) form;
        M model = getModelFromRequest(request);

        // A new entity is always edited, whatever view mode the request asks for.
        ViewMode.setViewMode(ViewMode.EDITABLE, request);

        entityForm.setScreenId(model.getScreenIdForNewEntity());

        WebUIContext uiContext = null;
        String uiContextId = entityForm.getUiContextId();
        // A form that already carries a context id is a return to a new-entity page that was
        // already started, for example after a failed save. That context and its entity are reused
        // instead of creating another.
        if (uiContextId != null) {
            uiContext = model.getEntityUIContext();
        }

        boolean skipNewEntityDialog = false;

        E entity;
        String screenId = model.getScreenIdForRequest(model.getScreenIdForNewEntity());
        if (uiContext == null) {
            entity = model.createEntity();
            entityForm.setKey(entity.getKey().toString());

            // A type parameter lets the new-entity dialog be skipped. The entity is created with
            // that type, category and subcategory and goes straight to save.
            String typeCode = request.getParameter("type");
            if (StringUtils.isNotEmpty(typeCode)) {
                //ensure that this reflects the proper window layout in an embedded state.
                WindowLayout.setWindowLayout(WindowLayout.MAIN_DIALOG, request);
                entity.setTypeCode(typeCode);
                entity.setCategoryCode(request.getParameter("category"));
                entity.setSubcategoryCode(request.getParameter("subcategory"));
                skipNewEntityDialog = true;   //we have at least type to get us started

                //get initial field values from the request
                List<KeyValue> initialFieldValues = extractInitialFieldValues(request, entity.getEntityType());

                //see if something else is required to create the specified entity.
                ActionForward forward = checkForRequiredNewEntityProperties(
                        mapping, form, request, response, entity, initialFieldValues);
                if (forward != null) {
                    return forward;
                }

                // now attempt to try and set any initial fields we found, and for any that cannot be set
                // perform the appropriate error handling.
                for (KeyValue initialFieldValue : initialFieldValues) {
                    forward = possiblySetField(entity, initialFieldValue, request);
                    if (forward != null) {
                        return forward;
                    }
                }
            }

            ActionMessages errors = getErrors(request);
            try {
                uiContext = model.createNewEntityUIContext(model.getNewEntityUIDefinitionFileName(), entity,
                        screenId, errors);
            } catch (UIDefinitionNotFoundException e) {
                log.error(e.getMessage(), e);
                return uiDefinitionNotFoundException(mapping, entityForm, request, response, e, windowLayout);
            }
            // Errors raised while building the context are saved but do not stop the flow. They
            // are shown on the rendered page.
            saveErrors(request, errors);
            entityForm.setUiContextId(uiContext.getUIContextId());
        } else {
            entity = model.getEntity();
        }

        ScreenRenderer screenRenderer = ScreenRenderer.create(screenId, mapping.getName(), uiContext, request);
        screenRenderer.setReadOnly(false);
        model.setScreenRenderer(screenRenderer);
        model.setEntity(entity);

        // With the dialog skipped, the entity goes through save as a new entity, which moves it
        // onto the viewing screen in the main dialog.
        if (skipNewEntityDialog) {
            //skip the new entity dialog
            entityForm.setIsNewEntity("true");
            return save(mapping, entityForm, request, response);
        } else {
            return windowLayout.forwardToLayout(mapping, request, mapping.findForward("newEntity"));
        }
    }

    private ActionForward possiblySetField(BaseEntity entity, KeyValue fieldValuePair, HttpServletRequest request) {
        String fieldName = (String) fieldValuePair.getKey();
        if (fieldName != null) {
            // Field names are uppercased before lookup, so the request parameter name is matched
            // regardless of its case.
            fieldName = fieldName.toUpperCase();
            FieldDefinition fieldDef = entity.getFieldDefinition(fieldName);
            if (fieldDef != null) {
                String value = (String) fieldValuePair.getValue();
                try {
                    Object valueProperType = DomainUtil.getFieldValueForFieldDefinition(fieldDef, value);
                    entity.setField(fieldDef, valueProperType);
                } catch (InvalidFieldValueException e) {
                    String msg = AppProperties.getMessage("error.invalidInitialFieldValue.fmt.txt",
                            new Object[]{fieldName});
                    LOGGER.error(msg, e);
                    throw new ConfigurationException(msg,
                            ConfigurationException.ConfigurationExceptionReason.GENERAL, e);
                }
            }
        }

        // Always null on success. Failure is reported by throwing, never through the returned
        // forward.
        return null;
    }

    /**
     * Allows subclasses to verify that the entity being created (i.e. only has type initialized),
     * has all required information for the specific entity type, before allowing the entity UI to be
     * displayed.
     */
    protected ActionForward checkForRequiredNewEntityProperties(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response, E entity, List<KeyValue> initialFieldValues)
            throws Exception {
        return null;
    }

    /**
     * Forwards to the print view of the entity.
     */
    public ActionForward print(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        // Print always uses the print window layout and checks the case print capability, whatever
        // the entity type.
        WindowLayout layout = WindowLayout.PRINT_WINDOW;

        ActionForward unauth = WebUtil.capabilityCheckWithForward(Capability.Print_Case, request, layout);
        if (unauth != null) {
            return unauth;
        }

        F entityForm = (F) form;
        M model = getModelFromRequest(request);
        E entity = model.getEntity();

        // An entity without a key has never been stored and cannot be printed.
        if ((entity == null) || (entity.getKey() == null)) {
            throw new EntityNotFoundException(null);
        }

        ViewMode viewMode = ViewMode.READ_ONLY;
        WebUIContext uiContext = model.getEntityUIContext();
        String screenId = model.getScreenIdForRequest(model.getScreenIdForViewingEntity());

        if (uiContext == null) {
            ActionMessages errors = getErrors(request);
            // Print contexts are built read-only with print mode on.
            uiContext = model.createPopulatedEntityUIContext(entity, screenId, errors, viewMode.isReadOnly(), true);
            entityForm.setUiContextId(uiContext.getUIContextId());
            saveErrors(request, errors);
        } else {
            model.updateUIContextOnceForRequest();
        }

        ScreenRenderer screenRenderer = ScreenRenderer.create(screenId, mapping.getName(), uiContext, request);
        model.setScreenRenderer(screenRenderer);

        model.populateModelForPrint();

        WebUtil.setPageTitle(model.getPageTitle(), request);

        return layout.forwardToLayout(mapping, request, mapping.findForward("print"));
    }

    /**
     * Forwards to the UI for viewing the entity. The UI is rendered with the current context information if view is
     * called due to an attempt to lock the entity or access a given context. Otherwise, the UI can be rendered without
     * predefined context information. The screen ID is retrieved from the last tab clicked by the user, if any.
     */
    public ActionForward view(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        F entityForm = (F) form;
        M model = getModelFromRequest(request);
        E entity = model.getEntity();

        if (entity == null) {
            throw new EntityNotFoundException(null);
        }

        Lock lock = null;
        LockService lockSvc = ServiceLocator.getLockService();

        // Unlocking must occur first, otherwise the locking logic below won't lock the
        //   entity after it's been unlocked.
        String unlockKey = request.getParameter("unlockKey");
        String unlockType = request.getParameter("unlockType");

        // get unlock Key and type and checks the lock table to make sure the user
        // unlocked the record for being viewed
        if (log.isDebugEnabled()) {
            log.debug("unlockKey == " + unlockKey + " :: " + "unlockType == " + unlockType);
        }
        // Both unlock parameters must be non-blank before anything is unlocked. An unlockType that
        // is not an EntityType constant makes valueOf throw IllegalArgumentException, and a
        // non-numeric unlockKey makes parseLong throw NumberFormatException.
        if (StringUtils.isNotBlank(unlockKey) && StringUtils.isNotBlank(unlockType)) {
            EntityType type = EntityType.valueOf(unlockType);
            long key = Long.parseLong(unlockKey);
            lockSvc.unlockEntity(key, type, SecurityUtil.getCurrentUserId());
            // The entity is read again after the unlock only to build the info message. If it can
            // no longer be found, the unlock still stands and no message is added.
            BaseEntity unlockEntity = type.getService().getEntity(key, false);
            if (unlockEntity != null) {
                Messages msgs = Messages.get(request);
                msgs.addInfo(getUnlockMessage(unlockEntity));
            }
        }

        boolean canEdit = isEditable(entity);
        // A saved entity the user may not edit is always shown read-only, whatever viewMode the
        // request asks for. A new, unsaved entity keeps the requested mode.
        ViewMode viewMode = ((!canEdit) && entity.isSaved()) ? ViewMode.READ_ONLY : ViewMode.getViewMode(request);

        // defaults to the main dialog layout
        WindowLayout windowLayout = WindowLayout.getWindowLayout(request, WindowLayout.MAIN_DIALOG);

        // if the entity has been saved, then make sure it hasn't been deleted and can be safely displayed
        if (entity.isSaved()) {
            Messages msgs = Messages.getMessagesFromRedirect(request);

            switch (viewMode) {
                case EDITABLE:
                    // Edit mode is never rendered in a popup window. The request is redirected to
                    // the same URL in read-only mode instead, and null is returned because the
                    // response has already been committed.
                    if (windowLayout == WindowLayout.POPUP_WINDOW) {
                        redirectToReadOnlyView(request, response);
                        return null;
                    }

                    // lockEntity returns the current lock whether or not this user got it, so the
                    // holder has to be checked afterwards.
                    lock = lockSvc.lockEntity(entity.getKey(), entity.getEntityType());
                    if (!lock.userHasLock(SecurityUtil.getCurrentUserId())) {
                        /* user cannot view in edit mode if lock not acquired */
                        if (!viewMode.isReadOnly()) {
                            msgs.addInfo(getAlreadyLockedMessage(entity, lock.getLockedByUserID()));

                            // Force returning to the read-only view, so reset the window layout view mode parameter
                            //   in the request and add the messages to the session so they can be read from the
                            //   corresponding session attributes after the redirect.
                            Messages.setMessagesForRedirect(msgs, request);
                            redirectToReadOnlyView(request, response);
                            return null;
                        }
                    } else if (!lock.isAlreadyLocked()) {
                        msgs.addStatus(getLockedNowMessage(entity));
                    }
                    break;

                case READ_ONLY:
                    lock = lockSvc.getCurrentLock(entity.getKey(), entity.getEntityType());

                    String currentUser = SecurityUtil.getCurrentUserId();
                    // Read-only view of an entity the user cannot edit releases any lock the user
                    // still holds on it, so the record is not left locked by someone who can no
                    // longer change it.
                    if ((!canEdit) && lock.userHasLock(currentUser)) {
                        lockSvc.unlockEntity(entity.getHandle(), currentUser);
                        msgs.addInfo(getForcedUnlockMessage(entity));
                    }
                    break;

                default:
                    break;
            }

            // lock is always assigned by the EDITABLE or READ_ONLY branch before this line. Any
            // other view mode would leave it null and throw here.
            entity.setLockUserId(lock.getLockedByUserID());
        }

        // initialize the uicontext
        String screenId = model.getScreenIdForRequest(model.getScreenIdForViewingEntity());
        WebUIContext uiContext = getInitializedUIContext(model, entity, entityForm, screenId, request,
                viewMode.isReadOnly(), false);
        request.setAttribute("entityType", entity.getPointerTag());
        // The request attribute is named uiContextId but holds the UI definition type, not the
        // context id kept on the form.
        request.setAttribute("uiContextId", uiContext.getUIDefinitionType());

        ScreenRenderer screenRenderer = ScreenRenderer.create(screenId, mapping.getName(), uiContext, request);
        screenRenderer.setReadOnly(viewMode.isReadOnly());
        model.setScreenRenderer(screenRenderer);

        WebUtil.setPageTitle(model.getPageTitle(), request);

        SaveChangesConfirmationModel saveChangesConfirmationModel = new SaveChangesConfirmationModel();
        saveChangesConfirmationModel.bindToRequest(request, response);

        // need case and view in edit mode so we can make sure the correct lock valid message is displayed
        //   when the timer kicks off from the client side
        initializeSaveChangesConfirmation(saveChangesConfirmationModel, model);
        bindConfirmReportCorrectionModel(request, response);
        // Only edit mode needs the logoff URL, for the client-side lock timer that may log the
        // user off.
        if (viewMode == ViewMode.EDITABLE) {
            // make these model values accessible from the JSP as attributes on the request
            request.setAttribute("logoffURL", getLogoffURL());
        }

        return windowLayout.forwardToLayout(mapping, request);
    }

    protected WebUIContext getInitializedUIContext(M model, E entity, F entityForm, String screenId,
            HttpServletRequest request, boolean readOnly, boolean printMode) throws Exception {
        WebUIContext uiContext = model.getEntityUIContext();

        if (uiContext == null) {
            ActionMessages errors = getErrors(request);
            uiContext = model.createPopulatedEntityUIContext(entity, screenId, errors, readOnly, printMode);
            entityForm.setUiContextId(uiContext.getUIContextId());
            saveErrors(request, errors);
        } else {
            model.updateUIContextOnceForRequest();
        }

        return uiContext;
    }

    /**
     * Redirects to the read-only view of the current request, used when the view mode is edit but edit-mode UI must
     * not be displayed.
     */
    protected void redirectToReadOnlyView(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The current layout is read before the query is built so it can be carried over when the
        // request does not name one.
        WindowLayout layout = WindowLayout.getWindowLayout(request);
        StringBuilder redirectURL = new StringBuilder(request.getRequestURI());
        redirectURL.append("?");

        QueryString query = new QueryString();
        query.addParameter("viewMode", ViewMode.READ_ONLY.toString());

        // add all params except view mode; the command is changed to view. The window layout is added
        //   from the current layout if it is not among the params.
        for (Object o : request.getParameterMap().keySet()) {
            String key = o.toString();

            if (!key.equalsIgnoreCase("viewMode")) {
                if (key.equalsIgnoreCase("command")) {
                    // change the command from edit to view
                    query.addParameter(key, "view");
                } else {
                    query.addParameter(key, request.getParameter(key));
                }
            }
        }

        if (query.getParameter("windowLayout") == null) {
            query.addParameter("windowLayout", layout.toString());
        }

        redirectURL.append(query.toString());

        response.sendRedirect(redirectURL.toString().trim());
    }

    /**
     * Locks the specified entity and returns to the list of entities.
     */
    public ActionForward lock(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        M model = getModelFromRequest(request);
        E entity = model.getEntity();
        LockService lockService = ServiceLocator.getLockService();

        Lock lock = lockService.lockEntity(entity.getKey(), entity.getEntityType());

        Messages msgs = Messages.get(request);
        // The lock counts as taken only if the current user holds it. Otherwise the message names
        // whoever holds it.
        if ((lock != null) && lock.userHasLock(SecurityUtil.getCurrentUserId())) {
            entity.setLockUserId(lock.getLockedByUserID());
            msgs.addStatus(getLockedNowMessage(entity));
        } else {
            msgs.addInfo(getAlreadyLockedMessage(entity, lock.getLockedByUserID()));
        }

        // Messages are stored for the redirect because returnToList is followed as a new request.
        Messages.setMessagesForRedirect(msgs, request);
        return mapping.findForward("returnToList");
    }

    /**
     * Unlocks the entity if the user has permission and returns to the list of entities.
     */
    public ActionForward unlock(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        M model = getModelFromRequest(request);
        E entity = model.getEntity();

        unlockEntity(entity, request, false);

        // When a redirectURL parameter was given, the response is already committed and null must
        // be returned.
        if (sendRedirect(mapping, form, request, response)) {
            return null;
        }

        return mapping.findForward("returnToList");
    }

    public ActionForward forceUnlock(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        M model = getModelFromRequest(request);
        E entity = model.getEntity();

        unlockEntity(entity, request, true);

        if (sendRedirect(mapping, form, request, response)) {
            return null;
        }

        return mapping.findForward("returnToList");
    }

    private void unlockEntity(E entity, HttpServletRequest request, boolean forceUnlock) {
        LockService lockService = ServiceLocator.getLockService();

        Lock lock = lockService.getCurrentLock(entity.getKey(), entity.getEntityType());

        // A lock that cannot be unlocked is left alone. A normal unlock releases only the caller's
        // own lock, while a forced unlock releases anyone's.
        if (EntitySecurityUtil.isEntityUnlockable(lock)) {
            if (lock.userHasLock(SecurityUtil.getCurrentUserId()) || forceUnlock) {
                // Unlocks in the holder's name, which for a forced unlock is another user.
                lockService.unlockEntity(entity.getKey(), entity.getEntityType(), lock.getLockedByUserID());
                entity.setLockUserId(null);

                Messages msgs = Messages.get(request);
                msgs.addStatus(getUnlockMessage(entity));
                Messages.setMessagesForRedirect(msgs, request);
            }
        } else // Remove stale lock like messages in the case where unlock is attempted but the case was already unlocked.
        if ((lock != null) && (lock.getLockedByUserID() == null)) {
            Messages msgs = Messages.get(request);
            msgs.addStatus(getAlreadyUnlockedMessage(entity));
            Messages.setMessagesForRedirect(msgs, request);
        }
    }

    /**
     * Redirects to the URL specified by the redirectURL parameter in the request. If the
     * parameter does not exist, then no redirection is performed.
     *
     * @return Returns true if a redirect was sent, false if no redirect URL was specified.
     */
    protected boolean sendRedirect(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        String redirectURL = StringUtils.trimToNull(request.getParameter("redirectURL"));
        if (redirectURL == null) {
            return false;
        }

        // only redirect to allowed destinations
        String newRedirectUrl = WebUtil.getAllowableRedirectDestination(redirectURL, request);
        if (newRedirectUrl == null) {
            LOGGER.error("Attempt to redirect to a URL not in the whitelist: " + redirectURL);

            Messages messages = Messages.get(request);
            messages.
                    addError(AppProperties.getMessage("error.cannotRedirectToUrl.fmt.txt", new Object[]{redirectURL}));
            Messages.setMessagesForRedirect(messages, request);

            newRedirectUrl = WebUtil.getErrorRedirectUrl(request, "/SASEntCaseManagement/Error.do");
        }

        response.sendRedirect(newRedirectUrl);
        return true;
    }

    /**
     * Redirects to the view of the entity, without the redirectURL parameter.
     */
    protected void sendRedirectWithErrors(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        M model = getModelFromRequest(request);
        E entity = model.getEntity();
        // The entity is read again to confirm it still exists. If it was deleted or became
        // inaccessible in the meantime, the error names the entity held in the model.
        try {
            model.getEntityFromRequest();
        } catch (EntityNotFoundException ex) {
            throw new EntityNoLongerAccessibleException(entity);
        }
        StringBuilder url = new StringBuilder(getBaseURL(request));

        QueryString queryString = getEntityViewQueryString(request);
        queryString.removeParameter("redirectURL");
        String redirectURL = url.toString() + "?" + queryString.toString();

        response.sendRedirect(redirectURL);
    }

    /**
     * Redirects after a save to the URL specified by the redirectURL parameter in the request, if it is allowed. If
     * the parameter does not exist, then it redirects to the view of the entity.
     */
    protected void sendRedirectAfterSave(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        M model = getModelFromRequest(request);

        E entity = model.getEntity();
        try {
            model.getEntityFromRequest();
        } catch (EntityNotFoundException ex) {
            throw new EntityNoLongerAccessibleException(entity);
        }

        // Called before any new breadcrumb is added, so the breadcrumb trail does not grow on
        // every save.
        BreadcrumbUtil.removeLastBreadcrumbIfNeeded(request);

        String redirectURL = StringUtils.trimToNull(request.getParameter("redirectURL"));

        if (redirectURL != null) {
            // only redirect to allowed destinations
            String newRedirectUrl = WebUtil.getAllowableRedirectDestination(redirectURL, request);
            if (newRedirectUrl == null) {
                LOGGER.error("Attempt to redirect to a URL not in the whitelist: " + redirectURL);

                Messages messages = Messages.get(request);
                messages.addError(
                        AppProperties.getMessage("error.cannotRedirectToUrl.fmt.txt", new Object[]{redirectURL}));
                Messages.setMessagesForRedirect(messages, request);

                newRedirectUrl = WebUtil.getErrorRedirectUrl(request, "/SASEntCaseManagement/Error.do");
            }

            redirectURL = newRedirectUrl;
        }

        StringBuilder url = new StringBuilder(getBaseURL(request));

        QueryString queryString = getEntityViewQueryString(request);

        // Subclasses may change the base URL and query here. The change applies only when no
        // redirectURL parameter was given.
        prepareRedirectAfterSave(model, url, queryString);

        if (redirectURL == null) {
            redirectURL = url.toString() + "?" + queryString.toString();
        } else {
            // When going elsewhere, the entity view is recorded as a breadcrumb so the user can
            // come back to it, unless the target came from the return button itself.
            if (!redirectURL.contains("fromReturnButton")) {
                BreadcrumbUtil.addBreadcrumb(url.toString(), queryString, null, request);
            }
        }

        response.sendRedirect(redirectURL);
    }

    protected String getBaseURL(HttpServletRequest request) {
        StringBuilder url = new StringBuilder();

        // The URL is built from scheme, host, explicit port, context path and servlet path only.
        // The path info and query are left off and supplied separately.
        url.append(request.getScheme()).append("://").append(request.getServerName()).append(":").
                append(request.getServerPort());
        url.append(request.getContextPath());
        url.append(request.getServletPath());

        return url.toString().trim();
    }

    protected QueryString getEntityViewQueryString(HttpServletRequest request)
            throws EntityNotFoundException {
        M model = getModelFromRequest(request);

        // Save the key in the redirect so that we can come back to the correct entity.
        E entity = model.getEntity();

        ViewMode viewMode = ViewMode.getViewMode(request);
        WindowLayout windowLayout = WindowLayout.getWindowLayout(request, WindowLayout.MAIN_DIALOG);
        // The chosen layout is written back to the request so the save-success view opens in the
        // same layout, defaulting to the main dialog.
        WindowLayout.setWindowLayout(windowLayout, request);
        // Starts from the current query string and overwrites only these parameters, so other
        // parameters survive the redirect. saved=true makes the next view show the success
        // message.
        QueryString queryString = new QueryString(request.getQueryString());
        queryString.setParameter("key", entity.getKey().toString());
        queryString.setParameter("viewMode", viewMode.toString());
        queryString.setParameter("windowLayout", windowLayout.toString());
        queryString.setParameter("saved", Boolean.TRUE.toString());
        queryString.setParameter("uiContextID",
                model.getForm().getUiContextId());

        // add a querystring parameter that identifies by name the entity that is being viewed
        queryString.setParameter("referrer", entity.getEntityType().getPointerTag());
        return queryString;
    }

    /**
     * Forwards to an entity error for the specified configuration exception.
     */
    protected ActionForward configurationException(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response, ConfigurationException e) throws Exception {
        String message = AppProperties.getProperty(e.getReason().getMessageKey());
        return entityError(mapping, form, request, response, message);
    }

    /**
     * Forwards to an entity error in the given layout for the specified exception.
     */
    protected ActionForward uiDefinitionNotFoundException(ActionMapping mapping, ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response, UIDefinitionNotFoundException e, WindowLayout layout) throws Exception {
        String message = AppProperties.getProperty("error.uiDefinitionNotFound.txt");
        return entityError(mapping, form, request, response, message, layout);
    }

    /**
     * Forwards to an entity error for the specified exception.
     */
    protected ActionForward uiDefinitionNotFoundException(ActionMapping mapping, ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response, UIDefinitionNotFoundException e) throws Exception {
        String message = AppProperties.getProperty("error.uiDefinitionNotFound.txt");
        return entityError(mapping, form, request, response, message);
    }

    /**
     * Gets the capability required to create the entity.
     *
     * @return Returns a {@link Capability} object.
     */
    protected abstract Capability getCreateEntityCapability();

    /**
     * Prepares the redirect after a successful save operation.
     */
    protected abstract void prepareRedirectAfterSave(M model, StringBuilder url, QueryString queryString);

    /**
     * Gets the URL to use to log off of the system.
     *
     * @return Returns the URL to use to log off.
     */
    protected abstract String getLogoffURL();

    /**
     * Called when the entity is not found. This should cause some error to be shown to the user.
     *
     * @return Returns an {@link ActionForward} object.
     */
    protected abstract ActionForward entityNotFound(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception;

    protected abstract ActionForward entityNoLongerAccessible(ActionMapping mapping, ActionForm form, BaseEntity entity,
            HttpServletRequest request, HttpServletResponse response) throws Exception;

    /**
     * Called when an attempt is made to save the entity but it has been updated since it was read. This should cause
     * some error to be shown to the user.
     *
     * @return Returns an {@link ActionForward} object.
     */
    protected abstract ActionForward optimisticLockException(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception;

    /**
     * Called when an attempt to evaluate an expression fails.
     */
    protected abstract ActionForward evaluationException(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception;

    /**
     * Called when an attempt to parse a UI definition fails.
     */
    protected abstract ActionForward uiDefinitionParseException(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception;

    /**
     * Forwards to an entity error for the specified exception.
     */
    protected ActionForward entityError(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response, String message) throws Exception {
        return entityError(mapping, form, request, response, message, WindowLayout.MAIN_DIALOG);
    }


    /**
     * Forwards to an entity error with the given message in the given layout, or redirects to the current
     * breadcrumb if it refers to an entity.
     */
    @SuppressWarnings("unchecked")
    protected ActionForward entityError(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                        HttpServletResponse response, String message, WindowLayout layout) throws Exception {
        // bind the model to the request so the error page can use it
        AbstractEntityActionModel.bindToRequest(getModelFromRequest(request), request);

        Messages messages = getCPBMessages(request);
        messages.addError(message);

        /* If we error and return to the breadcrumb, retrieve
         * the current breadcrumb and set the messages for redirect.
         */
        Breadcrumb crumb = BreadcrumbUtil.getCurrentBreadcrumb(request);
        // When the current breadcrumb points to an entity, the user goes back to it with the error
        // carried in the session, instead of seeing the error page.
        if (crumb != null && crumb.getEntityHandle() != null) {
            BreadcrumbUtil.retrieveCurrentBreadcrumb(request);
            Messages.setMessagesForRedirect(request);
            response.sendRedirect(crumb.getFullURL());
            return null;
        }

        return layout.forwardToLayout(mapping, request, mapping.findForward("entityError"));
    }

    /**
     * Forwards to the entity error page with the given informational message.
     */
    @SuppressWarnings("unchecked")
    protected ActionForward entityInfo(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response, String message) throws Exception {
        // bind the model to the request so the error page can use it
        AbstractEntityActionModel.bindToRequest(getModelFromRequest(request), request);

        Messages messages = getCPBMessages(request);
        messages.addInfo(message);

        return WindowLayout.MAIN_DIALOG.forwardToLayout(mapping, request,
                mapping.findForward("entityError"));
    }

    /**
     * Determines whether the entity is editable.
     *
     * @param entity A {@link BaseEntity} object.
     * @return Returns true if the entity can be edited by the user.
     */
    protected abstract boolean isEditable(E entity);

    /**
     * Initializes properties on the {@link SaveChangesConfirmationModel} that are specific to the entity.
     *
     * @param saveChangesModel A {@link SaveChangesConfirmationModel} object.
     * @param model            An {@link AbstractEntityActionModel}.
     */
    protected abstract void initializeSaveChangesConfirmation(SaveChangesConfirmationModel saveChangesModel, M model);

    /**
     * Gets the object type ID for the type of entity being secured.
     */
    protected abstract long getEntityObjectTypeID();

    protected String getAlreadyLockedMessage(E entity, String lockedUserID) {
        Object[] args = {getEntityTypeTitle(entity.getEntityType()), entity.getId(),
                UserDisplayUtil.getUserDisplayName(lockedUserID)};
        return AppProperties.getMessage("entity.error.locked.fmt", args);
    }

    protected String getLockedNowMessage(E entity) {
        Object[] args = {getEntityTypeTitle(entity.getEntityType()),
                HTMLUtil.wrapInLTRForcingMarkup(entity.getId())};
        return AppProperties.getMessage("entity.now.locked.fmt", args);
    }

    protected String getAlreadyUnlockedMessage(BaseEntity entity) {
        Object[] args = {getEntityTypeTitle(entity.getEntityType()),
                HTMLUtil.wrapInLTRForcingMarkup(entity.getId())};
        return AppProperties.getMessage("entity.already.unlocked.fmt", args);
    }

    protected String getUnlockMessage(BaseEntity entity) {
        Object[] args = {getEntityTypeTitle(entity.getEntityType()),
                HTMLUtil.wrapInLTRForcingMarkup(entity.getId())};
        return AppProperties.getMessage("entity.unlocked.fmt", args);
    }

    protected String getForcedUnlockMessage(BaseEntity entity) {
        Object[] args = {getEntityTypeTitle(entity.getEntityType()),
                HTMLUtil.wrapInLTRForcingMarkup(entity.getId())};
        return AppProperties.getMessage("entity.forced.unlock.fmt", args);
    }

    /**
     * Gets the i18n equivalent for the type of entity code provided by the entity type
     *
     * @param type - entity type for case, rr, incident, party, efile, unknown
     */
    private String getEntityTypeTitle(EntityType type) {
        // Entity types without a title key give an empty string, so messages still format.
        switch (type) {
            case CASE:
                return AppProperties.getProperty("case.title.txt");

            case INCIDENT:
                return AppProperties.getProperty("incident.title.txt");

            case PARTY:
                return AppProperties.getProperty("party.title.txt");

            case RR:
                return AppProperties.getProperty("report.title.txt");

            case EFILE:
                return AppProperties.getProperty("efile.title.txt");

            default:
                return "";
        }
    }

    /**
     * This method is for extracting any initial FieldDefinition values that are passed in as query parameters.
     * Currently, they are expected to be in the form [entity table name].[field name], so that we can differentiate
     * these from other parameters that may also be present. This method will scan through all of the query parameters
     * and grab any parameters that begin with [entity table name] + '.'.
     *
     * @param request the context request
     * @param type    the entity type being created
     * @return a list of key-value pairs representing the parameter name and value for any initial parameters found
     */
    public static List<KeyValue> extractInitialFieldValues(HttpServletRequest request, EntityType type) {
        List<KeyValue> initialValues = new ArrayList<KeyValue>();

        // Parameter names are matched case-insensitively against the table name plus a dot. The
        // full name, prefix included, is kept as the key. Parameter order follows the request.
        String prefix = type.getDefaultTableName() + ".";
        Enumeration<String> e = request.getParameterNames();
        for (; e.hasMoreElements();) {
            String paramName = e.nextElement();
            if (StringUtils.startsWithIgnoreCase(paramName, prefix)) {
                initialValues.add(new DefaultKeyValue(paramName, request.getParameter(paramName)));
            }
        }

        return initialValues;
    }

}
