/*
 * Gathers the settings a generic entity grid is drawn with, read from the grid's render context
 * and its field parameters, into bean properties for the client. The render-context constructor
 * first fills the data fields (object, table, filters, columns) through the four-argument
 * constructor, then adds the component id, grid name, context id, dialog size, row-type text, row
 * limit and the read-only, print and permission flags. The data-only constructor leaves those
 * others at their field defaults. The label getters format message texts with the row-type
 * description.
 */
package com.ralnoro.solutions.casemgmt.web.entitygrid.generic;

import com.ralnoro.solutions.casemgmt.i18n.AppProperties;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.FieldParameters;
import com.ralnoro.solutions.cpb.screendefs.DataGrid;
import com.ralnoro.solutions.cpb.screendefs.DataGridColumn;
import com.ralnoro.solutions.cpb.web.runtime.DataGridRenderContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * What a GenericEntityGrid is drawn with, from the grid's parameters (see the component's parameter
 * documentation); sent as JSON to the client side of the component.
 */
public class GenericEntityGridComponentModel {

	private String componentID;
	private String gridName;
	private String uiContextID;
	private final String objectName;
	private final String tableName;
	private final List<String> filterList;
	private final List<String> gridColumnList;
	private String dialogScreenId;
	private Long dialogWidth;
	private Long dialogHeight;
	/**
	 * Default row-type text, used in the button labels when the parameter rowTypeDescription is
	 * not given.
	 */
	private String rowTypeDescription = "Row";
	private Long maxRows;
	private boolean readOnly;
	private boolean printMode;
	/**
	 * The three permission flags are true both here and when their parameters are missing.
	 */
	private boolean canAdd = true;
	private boolean canEdit = true;
	private boolean canDelete = true;

	/** The model of the grid being drawn. */
	public GenericEntityGridComponentModel(String componentID, DataGridRenderContext rc) throws EvaluationException {
		// The static helpers read the parameters themselves, since a this(...) call must come
		// before any statement of the constructor body.
		this(string(rc.getParameters().getValue("objectName")), string(rc.getParameters().getValue("tableName")),
				filters(rc.getParameters().getValue("filter")), columns(rc));
		FieldParameters params = rc.getParameters();
		DataGrid grid = rc.getDataGrid();
		this.componentID = componentID;
		this.gridName = grid.getName();
		this.uiContextID = rc.getUIContext().getUIContextId();
		this.dialogScreenId = params.getStringValue("dialogScreenId", null);
		// Size and row limit stay null when their parameter is absent, so the client can tell
		// unset from zero; when present, getLongValue reads it with 0 as its default argument.
		this.dialogWidth = params.getValue("dialogWidth") == null ? null : Long.valueOf(params.getLongValue("dialogWidth", 0));
		this.dialogHeight = params.getValue("dialogHeight") == null ? null : Long.valueOf(params.getLongValue("dialogHeight", 0));
		this.rowTypeDescription = params.getStringValue("rowTypeDescription", rowTypeDescription);
		this.maxRows = params.getValue("maxRows") == null ? null : Long.valueOf(params.getLongValue("maxRows", 0));
		this.printMode = rc.isPrintMode();
		// A disabled grid counts as read-only just as one marked read-only does.
		this.readOnly = rc.isDataGridReadOnly() || !rc.isDataGridEnabled();
		this.canAdd = params.getBooleanValue("canAdd", true);
		this.canEdit = params.getBooleanValue("canEdit", true);
		this.canDelete = params.getBooleanValue("canDelete", true);
	}

	/** The model of a grid's data only (as GetGenericEntityGridDataFromContext rebuilds it). */
	public GenericEntityGridComponentModel(String objectName, String tableName, List<String> filterList, List<String> gridColumnList) {
		this.objectName = objectName;
		this.tableName = tableName;
		this.filterList = filterList;
		this.gridColumnList = gridColumnList;
	}

	private static String string(Object value) {
		return value == null ? null : value.toString();
	}

	/** The filter parameter: one "FIELD=VALUE" text or a list of them; null when none is given. */
	private static List<String> filters(Object filter) {
		// An empty text is treated like no filter, giving null rather than an empty list.
		if (filter == null || "".equals(filter)) {
			return null;
		}
		List<String> filters = new ArrayList<String>();
		// A single value becomes a one-element list and each item is turned into text, e.g. a list
		// holding STATUS=OPEN and TYPE=A gives those two strings.
		for (Object item : filter instanceof Collection ? (Collection<?>) filter : java.util.Collections.singletonList(filter)) {
			filters.add(item.toString());
		}
		return filters;
	}

	private static List<String> columns(DataGridRenderContext rc) {
		List<String> columns = new ArrayList<String>();
		// Column names come in the order the grid gives for this UI context.
		for (DataGridColumn column : rc.getDataGrid().getDataGridColumns(rc.getUIContext())) {
			columns.add(column.getName());
		}
		return columns;
	}

	public String getComponentID() {
		return componentID;
	}

	public String getGridName() {
		return gridName;
	}

	public String getUiContextID() {
		return uiContextID;
	}

	public String getObjectName() {
		return objectName;
	}

	public String getTableName() {
		return tableName;
	}

	public List<String> getFilterList() {
		return filterList;
	}

	public List<String> getGridColumnList() {
		return gridColumnList;
	}

	public String getDialogScreenId() {
		return dialogScreenId;
	}

	public Long getDialogWidth() {
		return dialogWidth;
	}

	public Long getDialogHeight() {
		return dialogHeight;
	}

	public String getRowTypeDescription() {
		return rowTypeDescription;
	}

	public Long getMaxRows() {
		return maxRows;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public boolean isPrintMode() {
		return printMode;
	}

	public boolean getCanAdd() {
		return canAdd;
	}

	public boolean getCanEdit() {
		return canEdit;
	}

	public boolean getCanDelete() {
		return canDelete;
	}

	public String getAddRowButtonLabel() {
		return AppProperties.getMessage("genericEntityGrid.add.fmt.txt", rowTypeDescription);
	}

	public String getViewRowButtonLabel() {
		return AppProperties.getMessage("genericEntityGrid.view.fmt.txt", rowTypeDescription);
	}

	public String getEditRowButtonLabel() {
		return AppProperties.getMessage("genericEntityGrid.edit.fmt.txt", rowTypeDescription);
	}

	public String getDeleteRowButtonLabel() {
		return AppProperties.getMessage("genericEntityGrid.delete.fmt.txt", rowTypeDescription);
	}
}
