/*
 * Holds the request values of an entity page as a Struts form bean: the entity key, the ids of the
 * UI context and screen shown, and flags for new entity, draft mode, window layout and view mode,
 * all kept as text except draft mode. AbstractEntityActionModel reads the key, context id and
 * screen id from it, and sets the context id to null when it drops the page's context.
 */
package com.ralnoro.solutions.casemgmt.web.entity;

import org.apache.struts.action.ActionForm;

/**
 * The form of an entity page: the entity's key, the UI context and screen the page shows, and
 * the page's mode and layout.
 */
public abstract class AbstractEntityForm extends ActionForm {
	private static final long serialVersionUID = 1L;

	private String key;
	private String uiContextId;
	private String screenId;
	private String isNewEntity;
	private Boolean isDraftMode = Boolean.FALSE;
	private String windowLayout;
	private String viewMode;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getUiContextId() {
		return uiContextId;
	}

	public void setUiContextId(String uiContextId) {
		this.uiContextId = uiContextId;
	}

	public String getScreenId() {
		return screenId;
	}

	public void setScreenId(String screenId) {
		this.screenId = screenId;
	}

	public String getIsNewEntity() {
		return isNewEntity;
	}

	public void setIsNewEntity(String isNewEntity) {
		this.isNewEntity = isNewEntity;
	}

	public Boolean getIsDraftMode() {
		return isDraftMode;
	}

	public void setIsDraftMode(Boolean isDraftMode) {
		// A null posted value is stored as false, so with the field's false start getIsDraftMode
		// never returns null.
		this.isDraftMode = isDraftMode == null ? Boolean.FALSE : isDraftMode;
	}

	public String getWindowLayout() {
		return windowLayout;
	}

	public void setWindowLayout(String windowLayout) {
		this.windowLayout = windowLayout;
	}

	public String getViewMode() {
		return viewMode;
	}

	public void setViewMode(String viewMode) {
		this.viewMode = viewMode;
	}
}
