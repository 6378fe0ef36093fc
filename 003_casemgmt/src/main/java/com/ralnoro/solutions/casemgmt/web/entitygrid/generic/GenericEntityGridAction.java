/*
 * Builds one toolbar button of a generic entity grid from the grid's component model. The button's
 * id is the component id with the lowercased action type appended, its label comes from the
 * model's row-type labels, and its click handler loads a client-side module and calls that type's
 * row function on the component.
 */
package com.ralnoro.solutions.casemgmt.web.entitygrid.generic;

import com.ralnoro.fsd.shared.util.StringUtil;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.DataGrid;
import com.ralnoro.solutions.cpb.screendefs.GridAction;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * A button of a GenericEntityGrid: add a row, or delete, edit or view the selected row, through the
 * client side of the component (sas-ecm/entitygrid/generic/GenericEntityGridComponent) in the row
 * dialog. A read-only action does nothing.
 */
public class GenericEntityGridAction implements GridAction {

	public enum GenericEntityGridActionType {
		ADD, DELETE, EDIT, VIEW
	}

	private final GenericEntityGridComponentModel componentModel;
	private final GenericEntityGridActionType type;
	private final boolean readOnly;

	public GenericEntityGridAction(DataGrid grid, GenericEntityGridComponentModel componentModel,
			GenericEntityGridActionType type, HttpServletRequest request, UIContext uiContext, boolean readOnly) {
		this.componentModel = componentModel;
		this.type = type;
		this.readOnly = readOnly;
	}

	public String getID() {
		// For component id grid1 and EDIT the id is grid1_edit; Locale.ROOT keeps the lowercasing
		// the same whatever the server's locale.
		return componentModel.getComponentID() + "_" + type.name().toLowerCase(Locale.ROOT);
	}

	public String getLabel(UIContext uiContext) {
		switch (type) {
		case ADD:
			return componentModel.getAddRowButtonLabel();
		case DELETE:
			return componentModel.getDeleteRowButtonLabel();
		case EDIT:
			return componentModel.getEditRowButtonLabel();
		// VIEW is the only type left, so it takes the default branch.
		default:
			return componentModel.getViewRowButtonLabel();
		}
	}

	public String getOnClick(UIContext uiContext) {
		// A read-only button gets an empty handler; otherwise, e.g. for DELETE, the script calls
		// deleteRow with the component id escaped for a JavaScript string inside HTML.
		return readOnly ? "" : "require(['sas-ecm/entitygrid/generic/GenericEntityGridComponent'], function(c) { c."
				+ type.name().toLowerCase(Locale.ROOT) + "Row('" + StringUtil.escapeJSForHTML(componentModel.getComponentID()) + "'); });";
	}
}
