package com.ralnoro.solutions.casemgmt.web.entitygrid.generic;

import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.DataGrid;

import javax.servlet.http.HttpServletRequest;

/**
 * A part of a generic entity grid on a page: its grid, id and title, and the request, UI context and
 * read-only state of the screen holding it, set again each time the grid is drawn.
 */
public abstract class AbstractGenericEntityWidget {

	private final DataGrid grid;
	private final String id;
	private final String title;
	/**
	 * Replaced by initialize each time the grid is drawn, unlike grid, id and title.
	 */
	private HttpServletRequest request;
	private UIContext uiContext;
	private boolean parentReadOnly;

	protected AbstractGenericEntityWidget(DataGrid grid, String id, String title, HttpServletRequest request,
			UIContext uiContext, boolean parentReadOnly) {
		this.grid = grid;
		this.id = id;
		this.title = title;
		// An override of initialize runs from here, before the subclass's own field initializers.
		initialize(request, uiContext, parentReadOnly);
	}

	protected void initialize(HttpServletRequest request, UIContext uiContext, boolean parentReadOnly) {
		this.request = request;
		this.uiContext = uiContext;
		this.parentReadOnly = parentReadOnly;
	}

	public String getID() {
		return id;
	}

	public DataGrid getDataGrid() {
		return grid;
	}

	public String getTitle() {
		return title;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public UIContext getUIContext() {
		return uiContext;
	}

	public boolean isParentReadOnly() {
		return parentReadOnly;
	}
}
