package com.ralnoro.solutions.casemgmt.web.entity;

import com.ralnoro.solutions.casemgmt.cpb.util.UIContextUtil;
import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.FieldDefinition;
import com.ralnoro.solutions.casemgmt.exception.InvalidFieldValueException;
import com.ralnoro.solutions.casemgmt.i18n.AppProperties;
import com.ralnoro.solutions.casemgmt.service.EntityServiceInterface;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.util.DomainUtil;
import com.ralnoro.solutions.casemgmt.web.action.AbstractAction;
import com.ralnoro.solutions.casemgmt.web.util.Breadcrumb;
import com.ralnoro.solutions.casemgmt.web.util.BreadcrumbUtil;
import com.ralnoro.solutions.cpb.exception.UIDefinitionNotFoundException;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.RuntimeEvent;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.UIDefinition;
import com.ralnoro.solutions.cpb.web.runtime.ScreenRenderer;
import com.ralnoro.solutions.cpb.web.runtime.WebUIContext;
import com.ralnoro.solutions.cpb.web.services.WebCPBServiceLocator;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMessages;

/**
 * The model of an entity page for one request: the entity (read by the <code>key</code> of the
 * request, or from the page's UI context), the UI contexts built from the entity type's UI
 * definition file, and the saving of the entity.
 *
 * @param <E> the entity
 * @param <F> the form of the page
 */
public abstract class AbstractEntityActionModel<E extends BaseEntity, F extends AbstractEntityForm> {
	/** The UI definition file of each entity type is named after the type, e.g. Case.xml. */
	public static final String SCREEN_NEW = "new";
	/**
	 * The screen a stored entity is shown on; SCREEN_NEW is the screen of an entity being created.
	 */
	public static final String SCREEN_VIEW = "main";
	/** The value that marks a context built for a read-only view: posted values don't reach it or the entity. */
	private static final String READ_ONLY = AbstractEntityActionModel.class.getName() + ".readOnly";

	protected final EntityServiceInterface<E> service;
	private F form;
	private HttpServletRequest request;
	/**
	 * Read lazily by getEntity and then kept for the rest of the request. setEntity(null) makes
	 * the next getEntity read it again.
	 */
	private E entity;
	private ScreenRenderer screenRenderer;
	/**
	 * Set once the posted values were copied into the context, so a second call in the same
	 * request copies nothing. clearEntityUIContext resets it so a later context can take the
	 * values.
	 */
	private boolean uiContextUpdated;

	protected AbstractEntityActionModel(EntityServiceInterface<E> service) {
		this.service = service;
	}

	/** Also takes the page's crumb off the trail when a return button leads to it (BreadcrumbUtil.getReturnActionJavaScript). */
	@SuppressWarnings("unchecked")
	public void initialize(ActionForm form, HttpServletRequest request) {
		this.form = (F) form;
		this.request = request;
		// Only the exact text "true" counts. The crumb is removed only when its entity key matches
		// the raw key parameter, so key 42 against " 42" leaves the trail as it is.
		Breadcrumb crumb = "true".equals(request.getParameter("fromReturnButton")) ? BreadcrumbUtil.getCurrentBreadcrumb(request) : null;
		if (crumb != null && crumb.getEntityHandle() != null
				&& String.valueOf(crumb.getEntityHandle().getKey()).equals(request.getParameter("key"))) {
			BreadcrumbUtil.retrieveCurrentBreadcrumb(request);
		}
	}

	/** Makes the model the one of the request, for the actions and the pages. */
	public static void bindToRequest(AbstractEntityActionModel<?, ?> model, HttpServletRequest request) {
		request.setAttribute(AbstractAction.MODEL_ATTRIBUTE, model);
	}

	protected static Object getModel(HttpServletRequest request) {
		return request.getAttribute(AbstractAction.MODEL_ATTRIBUTE);
	}

	public F getForm() {
		return form;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	/**
	 * @return the entity of the page's UI context, else the one of the request's key that the user
	 *         may see
	 * @throws EntityNotFoundException when there is neither
	 */
	public E getEntity() {
		// The context's entity wins over a stored read, so a page with a context works on that
		// object. Since getEntityFromRequest throws rather than return null, this never returns
		// null.
		if (entity == null) {
			WebUIContext uiContext = getEntityUIContext();
			if (uiContext != null) {
				entity = getEntiyFromUIContext(uiContext);
			}
			if (entity == null) {
				entity = getEntityFromRequest();
			}
		}
		return entity;
	}

	public void setEntity(E entity) {
		this.entity = entity;
	}

	/** @return the stored entity of the request's key, read again */
	public E getEntityFromRequest() throws EntityNotFoundException {
		Long key = getEntityKey();
		// No key gives found == null and so EntityNotFoundException(null).
		E found = key == null ? null : service.getEntity(key.longValue(), true);
		if (found == null) {
			throw new EntityNotFoundException(key);
		}
		return found;
	}

	/** @return the key of the form, else of the parameter <code>key</code>, else null */
	public Long getEntityKey() {
		// The form's key wins over the parameter; blank texts count as absent.
		String key = form == null ? null : StringUtils.trimToNull(form.getKey());
		if (key == null) {
			key = StringUtils.trimToNull(request.getParameter("key"));
		}
		// Long.valueOf throws NumberFormatException on a key like "12a".
		return key == null ? null : Long.valueOf(key);
	}

	@SuppressWarnings("unchecked")
	public E getEntiyFromUIContext(WebUIContext uiContext) {
		return (E) UIContextUtil.getPrimaryEntityFromUIContext(uiContext);
	}

	/** @return a new entity with its key, naming the UI definition file it is shown with */
	public E createEntity() {
		E created = service.createEntity();
		// Stored under "<entity name>.UI_DEF_FILE_NM", where getUIDefinitionFileName reads it
		// back.
		created.setField(created.getEntityName() + ".UI_DEF_FILE_NM", getNewEntityUIDefinitionFileName());
		return created;
	}

	/**
	 * Sets the entity's stored fields, static and user-defined, from the UI context; posted texts are
	 * converted to the field's type.
	 */
	public void populateEntity(E target, WebUIContext uiContext) {
		// Only fields the context holds are set; the others keep their values. Strings are
		// converted, other values are set as they are. A bad text throws after the fields before
		// it were already set.
		for (FieldDefinition field : target.getFieldDefinitionMap().values()) {
			String name = field.getQualifiedFieldName();
			if (uiContext.containsKey(name)) {
				Object value = uiContext.getValue(name);
				if (value instanceof String) {
					try {
						value = DomainUtil.getFieldValueForFieldDefinition(field, (String) value);
					} catch (InvalidFieldValueException e) {
						throw new IllegalArgumentException("Invalid value of " + name + ": " + value, e);
					}
				}
				target.setField(field, value);
			}
		}
	}

	/** @return the UI context the form names, or null */
	public WebUIContext getEntityUIContext() {
		String id = form == null ? null : form.getUiContextId();
		// No id means no lookup and a null result.
		return id == null ? null : WebCPBServiceLocator.getCPBRuntimeService().getUIContext(id, request);
	}

	public void clearEntityUIContext() {
		if (form != null && form.getUiContextId() != null) {
			// The id is cleared too, so getEntityUIContext returns null afterwards.
			WebCPBServiceLocator.getCPBRuntimeService().removeUIContext(form.getUiContextId(), request);
			form.setUiContextId(null);
		}
		uiContextUpdated = false;
	}

	/** Copies the posted fields into the UI context, once per request. */
	public void updateUIContextOnceForRequest() {
		WebUIContext uiContext = getEntityUIContext();
		// A read-only context never takes posted values.
		if (!uiContextUpdated && uiContext != null && !isReadOnly(uiContext)) {
			uiContext.setValuesFromRequest(request);
			uiContextUpdated = true;
		}
	}

	private WebUIContext createUIContext(String fileName, E forEntity) throws Exception {
		UIDefinition definition = ServiceLocator.getUIDefinitionService().getUIDefinition(fileName,
				request.getLocale());
		// A definition without a type passes no UI definition type.
		WebUIContext uiContext = WebCPBServiceLocator.getCPBRuntimeService().createUIContext(definition,
				definition.getType() == null ? null
						: WebCPBServiceLocator.getCPBRuntimeService().getUIDefinitionType(definition.getType()),
				request);
		UIContextUtil.populatePrimaryEntityName(uiContext, forEntity.getEntityType());
		UIContextUtil.populateUIContext(uiContext, forEntity);
		return uiContext;
	}

	public WebUIContext createNewEntityUIContext(String fileName, E newEntity, String screenId, ActionMessages errors)
			throws UIDefinitionNotFoundException {
		try {
			WebUIContext uiContext = createUIContext(fileName, newEntity);
			// Passes true, as cloneNewEntityUIContextAndPopulate does;
			// createPopulatedEntityUIContext passes false for a stored entity.
			uiContext.initialize(screenId, true, errors);
			return uiContext;
		} catch (UIDefinitionNotFoundException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return a context of the entity's UI definition on the viewing screen, holding the values of the
	 *         new-entity context; the new-entity context is removed
	 */
	public WebUIContext cloneNewEntityUIContextAndPopulate(WebUIContext newEntityContext, E newEntity,
			String screenId, ActionMessages errors) throws Exception {
		WebUIContext uiContext = createUIContext(getUIDefinitionFileName(newEntity), newEntity);
		for (Map.Entry<String, Object> value : newEntityContext.getEntrySet()) {
			// Values the entity already put into the new context win. Only keys absent from it are
			// carried over.
			if (!uiContext.containsKey(value.getKey())) {
				uiContext.setValue(value.getKey(), value.getValue());
			}
		}
		uiContext.initialize(screenId, true, errors);
		// Removed only after the new context is initialized; if initialize throws, the old context
		// stays.
		WebCPBServiceLocator.getCPBRuntimeService().removeUIContext(newEntityContext.getUIContextId(), request);
		return uiContext;
	}

	public WebUIContext createPopulatedEntityUIContext(E forEntity, String screenId, ActionMessages errors,
			boolean readOnly, boolean printMode) throws Exception {
		WebUIContext uiContext = createUIContext(getUIDefinitionFileName(forEntity), forEntity);
		uiContext.setScreenInPrintMode(printMode);
		// Kept in the context itself, so isReadOnly, updateUIContextOnceForRequest and the save
		// methods find it whenever the context is looked up again.
		uiContext.setValue(READ_ONLY, Boolean.valueOf(readOnly));
		uiContext.initialize(screenId, false, errors);
		return uiContext;
	}

	/** @return the UI definition file the entity names, else the one of new entities */
	protected String getUIDefinitionFileName(E forEntity) {
		Object fileName = forEntity.getField(forEntity.getEntityName() + ".UI_DEF_FILE_NM");
		// An entity naming no file is shown with the new-entity file.
		return fileName == null ? getNewEntityUIDefinitionFileName() : fileName.toString();
	}

	public String getScreenIdForViewingEntity() {
		return SCREEN_VIEW;
	}

	public String getScreenIdForNewEntity() {
		return SCREEN_NEW;
	}

	/** @return the screen of the form (the one posted, or the one a command chose), else the default */
	public String getScreenIdForRequest(String defaultScreenId) {
		// A blank screen id counts as absent.
		String screenId = form == null ? null : StringUtils.trimToNull(form.getScreenId());
		return screenId == null ? defaultScreenId : screenId;
	}

	public abstract String getNewEntityUIDefinitionFileName();

	public ScreenRenderer getScreenRenderer() {
		return screenRenderer;
	}

	/** A context drawn read-only becomes read-only, whatever it was built for. */
	public void setScreenRenderer(ScreenRenderer screenRenderer) {
		this.screenRenderer = screenRenderer;
		// This only ever sets the flag to TRUE, never back to false. screenRenderer must not be
		// null.
		if (screenRenderer.isReadOnly() && getEntityUIContext() != null) {
			getEntityUIContext().setValue(READ_ONLY, Boolean.TRUE);
		}
	}

	/** Prepares what the print page shows beside the screen; nothing by default. */
	public void populateModelForPrint() {
	}

	public void processPreSaveEvent(WebUIContext uiContext, String screenId) throws EvaluationException {
	}

	public void processSaveEvent(WebUIContext uiContext, String screenId) throws EvaluationException {
		// A read-only context fires no SAVE event; processSaveDraftEvent does the same for
		// SAVE_DRAFT.
		if (!isReadOnly(uiContext)) {
			uiContext.fireEvent(RuntimeEvent.SAVE);
		}
	}

	public void processSaveDraftEvent(WebUIContext uiContext, String screenId) throws EvaluationException {
		if (!isReadOnly(uiContext)) {
			uiContext.fireEvent(RuntimeEvent.SAVE_DRAFT);
		}
	}

	/** Stores the entity, unless its context is read-only, and shows its stored values in the UI context. */
	public void saveEntity(E toSave, WebUIContext uiContext) throws Exception {
		// A read-only entity is not stored, but the context is still filled from it.
		if (!isReadOnly(uiContext)) {
			service.saveEntity(toSave);
		}
		UIContextUtil.populateUIContext(uiContext, toSave);
	}

	/** @return whether the context was built for a read-only view */
	public static boolean isReadOnly(UIContext uiContext) {
		// An absent or non-Boolean value counts as not read-only.
		return Boolean.TRUE.equals(uiContext.getValue(READ_ONLY));
	}

	/** @return whether the page's context was built for a read-only view */
	public boolean isReadOnly() {
		WebUIContext uiContext = getEntityUIContext();
		// With no context, the page is not read-only.
		return uiContext != null && isReadOnly(uiContext);
	}

	/** @return the text prefix of the entity type's messages, e.g. case */
	protected abstract String getMessagePrefix();

	public String getInvalidNewEntityMessageKey() {
		// E.g. prefix "incident" gives "incident.error.invalidNewEntity.txt".
		return getMessagePrefix() + ".error.invalidNewEntity.txt";
	}

	public String getFinishCreatingMessage() {
		return AppProperties.getProperty(getMessagePrefix() + ".finishCreating.txt");
	}

	public String getSaveSuccessfulMessage() {
		// getEntity may throw EntityNotFoundException here.
		return AppProperties.getMessage(getMessagePrefix() + ".saveSuccessful.fmt.txt", new Object[] { getEntity().getId() });
	}

	public String getPageTitle() {
		String title = AppProperties.getProperty(getMessagePrefix() + ".title.txt");
		// Without an id, only the title is shown; otherwise the title, a space and the id.
		return getEntity().getId() == null ? title : title + " " + getEntity().getId();
	}
}
