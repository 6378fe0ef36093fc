package com.ralnoro.solutions.casemgmt.web.menu;

import com.ralnoro.solutions.casemgmt.web.cases.CasePopupMenuModel;
import com.ralnoro.solutions.casemgmt.web.incident.IncidentPopupMenuModel;

/**
 * The popup menus of the entity lists, each built by its model.
 */
public enum PopupMenuType {
	/**
	 * There is one model per constant, shared by every request, so a model must keep no
	 * per-request state.
	 */
	CASE(new CasePopupMenuModel()), INCIDENT(new IncidentPopupMenuModel());

	private final PopupMenuModel popupMenuModel;

	PopupMenuType(PopupMenuModel popupMenuModel) {
		this.popupMenuModel = popupMenuModel;
	}

	public PopupMenuModel getPopupMenuModel() {
		return popupMenuModel;
	}
}
