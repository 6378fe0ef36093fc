/*
 * Serves the case search page from one search model kept in the session under the page's name, so
 * criteria, sort and current page last across requests. execute finds or creates that model,
 * applies the request's command, then puts the model, column headers, display rows and export-grid
 * parameters into the request and forwards to the main dialog layout. The menu command instead
 * writes one row's popup menu as JSON and forwards nowhere. A subclass changes the entity by
 * overriding getName, getTitleKey, getService and createModel together, since getService must load
 * the entities whose keys the model holds.
 */
package com.ralnoro.solutions.casemgmt.web.search;

import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.Case;
import com.ralnoro.solutions.casemgmt.domain.CaseSearchGridSortInfo;
import com.ralnoro.solutions.casemgmt.domain.FieldDefinition;
import com.ralnoro.solutions.casemgmt.domain.SearchField;
import com.ralnoro.solutions.casemgmt.i18n.AppProperties;
import com.ralnoro.solutions.casemgmt.service.EntityServiceInterface;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.web.menu.PopupMenuType;
import com.ralnoro.solutions.casemgmt.web.util.WebUtil;
import com.ralnoro.solutions.casemgmt.web.util.WindowLayout;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.screendefs.BasicDataGrid;
import com.ralnoro.solutions.cpb.screendefs.BasicDataGridColumn;
import com.ralnoro.solutions.cpb.screendefs.DataGridColumn;
import com.ralnoro.solutions.cpb.screendefs.DataStore;
import com.ralnoro.solutions.cpb.screendefs.UIDefinition;
import com.ralnoro.solutions.cpb.web.datagrid.DataGridState;
import com.ralnoro.solutions.cpb.web.runtime.WebUIContext;
import com.ralnoro.solutions.cpb.web.services.WebCPBServiceLocator;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The case search page (CaseSearch.do): criteria, then the results a page at a time, sorted by a
 * column, each row with its popup menu (command=menu&amp;key=K answers its JSON); the results are
 * also the grid "caseSearchResults" of a UI context, which the grid's export link writes to Excel.
 * Commands: search (the criteria fields), sort (column, direction 0/1), page (start), reset. A
 * subclass searches other entities on a page of its own ({@link IncidentSearchAction}).
 */
public class CaseSearchAction extends AbstractSearchAction<ActionForm, Object> {

	/** Names the page's session model (caseSearchModel), its form (caseSearchForm) and results grid (caseSearchResults). */
	protected String getName() {
		// Each subclass needs its own name, or its session model and UI context would be shared
		// with this page's.
		return "caseSearch";
	}

	protected String getTitleKey() {
		return "search.cases.title.txt";
	}

	protected EntityServiceInterface<? extends BaseEntity> getService() {
		return ServiceLocator.getCaseService();
	}

	/**
	 * Called by execute only when the session has no model yet; criteria and results are the fixed
	 * case fields below.
	 */
	protected SearchModel<? extends BaseEntity> createModel() {
		return new SearchModel<Case>(new SearchContext(getCriteriaFields(), getResultFields(), new CaseSearchGridSortInfo()),
				PopupMenuType.CASE, ServiceLocator.getCaseService());
	}

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		SearchModel<?> model = (SearchModel<?>) request.getSession().getAttribute(getName() + "Model");
		if (model == null) {
			model = createModel();
			request.getSession().setAttribute(getName() + "Model", model);
		}
		String command = request.getParameter("command");
		// Ranges are inclusive; with a page size of 20, start=40 shows rows 40 to 59.
		int pageSize = model.getPageSize();
		if ("menu".equals(command)) {
			response.setContentType("application/json;charset=UTF-8");
			// Returning null leaves the response holding only the JSON; the key parameter must be
			// a number.
			response.getWriter().print(model.createActionMenu(request, Long.valueOf(request.getParameter("key"))));
			return null;
		} else if ("search".equals(command)) {
			// The request's criteria go into the model's context after the reset and before the
			// search runs, then the first page is shown.
			model.reset();
			setCriteria(model.getSearchContext(), request);
			model.performSearch();
			model.setRange(0, pageSize - 1);
		} else if ("sort".equals(command)) {
			// Direction "1" sorts one way; any other value, or none, gives 0. The range goes back
			// to the first page because the earlier offsets refer to the old order.
			model.sort(new String[] { request.getParameter("column") }, new int[] { "1".equals(request.getParameter("direction")) ? 1 : 0 });
			model.setRange(0, pageSize - 1);
		} else if ("page".equals(command)) {
			int start = Integer.parseInt(request.getParameter("start"));
			model.setRange(start, start + pageSize - 1);
		} else if ("reset".equals(command)) {
			model.reset();
			model.setRange(-1, -1);
		}
		request.setAttribute("searchModel", model);
		request.setAttribute(ATTRIBUTE_FORM_NAME, getName() + "Form");
		// A mapping path of /CaseSearch gives CaseSearch.do, the page the forms post back to.
		request.setAttribute("searchPath", mapping.getPath().substring(1) + ".do");
		String gridName = getName() + "Results";
		request.setAttribute("gridName", gridName);
		List<String> headers = new ArrayList<String>();
		// The model numbers its columns from 1.
		for (int i = 1; i <= model.getDataColumnCount(); i++) {
			headers.add(model.getColumnName(i));
		}
		request.setAttribute("headers", headers);
		request.setAttribute("rows", model.buildDisplayData(request));
		// Rebuilt on every request, whatever the command, so the export always matches the model's
		// current results.
		request.setAttribute("exportGrid", putResultsGrid(model, gridName, request));
		WebUtil.setPageTitle(AppProperties.getProperty(getTitleKey()), request);
		WebUtil.showMainMenu(request);
		// Always the main dialog layout, not the request's window layout.
		return WindowLayout.MAIN_DIALOG.forwardToLayout(mapping, request);
	}

	/** Criteria: id and description (words), type (its reference table). */
	private static List<SearchField> getCriteriaFields() {
		// The type field names a reference table, so SearchContext.reset gives it an EQUAL filter;
		// the others get a text or FROM_TO filter by their field type.
		return Arrays.asList(new SearchField(1, field("CASE.CASE_ID")), new SearchField(2, field("CASE.CASE_TYPE_CD"), "RT_CASE_TYPE"),
				new SearchField(3, field("CASE.CASE_DESC")));
	}

	private static List<SearchField> getResultFields() {
		// The results show one column more than the criteria: the investigator.
		return Arrays.asList(new SearchField(1, field("CASE.CASE_ID")), new SearchField(2, field("CASE.CASE_TYPE_CD"), "RT_CASE_TYPE"),
				new SearchField(3, field("CASE.CASE_DESC")), new SearchField(4, field("CASE.INVESTIGATOR_USER_ID")));
	}

	private static FieldDefinition field(String qualifiedName) {
		// Looks up the service's full definition by an equal key made from the qualified name; a
		// name not in the map gives null.
		return ServiceLocator.getCaseService().getStaticFieldDefinitionMap().get(new FieldDefinition(qualifiedName));
	}

	/**
	 * Puts the grid of all the results (their stored values) into the search's UI context, named gridName.
	 * @return the export link's parameters
	 */
	private String putResultsGrid(SearchModel<?> model, final String gridName, HttpServletRequest request) throws Exception {
		String contextId = (String) request.getSession().getAttribute(getName() + "Model.uiContextId");
		// A stored id the runtime no longer knows gives null, and a new context is made below.
		WebUIContext uiContext = contextId == null ? null : WebCPBServiceLocator.getCPBRuntimeService().getUIContext(contextId, request);
		if (uiContext == null) {
			uiContext = WebCPBServiceLocator.getCPBRuntimeService().createUIContext(new UIDefinition("genericViewer", "CaseSearch",
					"<ui-definition type=\"genericViewer\"/>".getBytes(StandardCharsets.UTF_8)), null, request);
			// The new context's id is kept in the session so later requests reuse the same
			// context.
			request.getSession().setAttribute(getName() + "Model.uiContextId", uiContext.getUIContextId());
		}
		final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// All the model's entity keys are loaded, not only the current page, so the export holds
		// every result.
		for (BaseEntity entity : getService().getEntities(model.getEntityKeys(), true)) {
			Map<String, Object> row = new HashMap<String, Object>();
			for (SearchField field : model.getSearchContext().getResultFields()) {
				// Rows hold each entity's stored field values, keyed by field name, not the text
				// shown on the page.
				row.put(field.getFieldName(), entity.getFieldMap().get(field.getFieldDefinition()));
			}
			rows.add(row);
		}
		BasicDataGrid grid = new BasicDataGrid(null, null);
		grid.setName(gridName);
		List<DataGridColumn> columns = new ArrayList<DataGridColumn>();
		for (int i = 0; i < model.getDataColumnCount(); i++) {
			// The list is indexed from 0 while the model's columns start at 1, hence i + 1.
			BasicDataGridColumn column = new BasicDataGridColumn(model.getColumnField(i + 1), null, null, null);
			column.setLabel(model.getColumnName(i + 1));
			columns.add(column);
		}
		grid.setDataGridColumns(columns);
		// The data store hands out the rows computed above; clearData does nothing, so the rows
		// stay until a later request puts a new grid in the context.
		grid.setDataStore(new DataStore() {
			public String getID() {
				return gridName;
			}

			public List<Map<String, Object>> getData(UIContext context) {
				return rows;
			}

			public void clearData() {
			}
		});
		// The grid state takes the context's current sort, so the export follows the order the
		// user chose.
		DataGridState.putInContext(new DataGridState(grid, model.getSearchContext().getSortInfo()), uiContext);
		// For this page the result is __cpb_uiContextId= followed by the context id, then
		// &__cpb_gridName=caseSearchResults.
		return "__cpb_uiContextId=" + uiContext.getUIContextId() + "&__cpb_gridName=" + gridName;
	}
}
