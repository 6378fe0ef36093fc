/*
 * Serves the Excel export: request parameters name the UI context and the grid, and the grid's
 * data is handed to the configured Excel view under the model key "mapList".
 */
package com.ralnoro.solutions.casemgmt.spring;

import com.ralnoro.solutions.cpb.web.datagrid.DataGridState;
import com.ralnoro.solutions.cpb.web.runtime.WebUIContext;
import com.ralnoro.solutions.cpb.web.services.DataGridController;
import com.ralnoro.solutions.cpb.web.services.WebCPBServiceLocator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.mvc.Controller;

/**
 * The export link of a drawn grid (parameters __cpb_uiContextId and __cpb_gridName): its rows, as
 * the grid filters them, written by the Excel view.
 */
public class ExcelExportController implements Controller {

	/**
	 * Set through setExcelView and used as the view for every successful export.
	 */
	private View excelView;

	public void setExcelView(View excelView) {
		this.excelView = excelView;
	}

	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		WebUIContext uiContext = WebCPBServiceLocator.getCPBRuntimeService().getUIContext(request.getParameter("__cpb_uiContextId"), request);
		// An unknown UI context id stops here, so the grid lookup never gets a null context.
		DataGridState state = uiContext == null ? null
				: DataGridController.getGridStateFromUIContext(request.getParameter("__cpb_gridName"), uiContext);
		// A missing context or grid answers 404 and returns null, so no view is rendered.
		if (state == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return null;
		}
		return new ModelAndView(excelView, "mapList", state.getGrid().getData(uiContext));
	}
}
