package com.ralnoro.solutions.casemgmt.web.search;

import com.ralnoro.actionprovider.HttpActionProvider;
import com.ralnoro.fsd.shared.util.StringUtil;
import com.ralnoro.solutions.casemgmt.dao.util.DBField;
import com.ralnoro.solutions.casemgmt.domain.AppObjectTypes;
import com.ralnoro.solutions.casemgmt.domain.BaseEntity;
import com.ralnoro.solutions.casemgmt.domain.FieldDefinition;
import com.ralnoro.solutions.casemgmt.domain.SearchField;
import com.ralnoro.solutions.casemgmt.i18n.AppProperties;
import com.ralnoro.solutions.casemgmt.i18n.RBKeysUtil;
import com.ralnoro.solutions.casemgmt.service.EntityServiceInterface;
import com.ralnoro.solutions.casemgmt.service.ReferenceTableService;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.util.UserDisplayUtil;
import com.ralnoro.solutions.casemgmt.web.menu.PopupMenuModel;
import com.ralnoro.solutions.casemgmt.web.menu.PopupMenuType;
import com.ralnoro.solutions.casemgmt.web.util.ViewMode;
import com.ralnoro.solutions.casemgmt.web.util.WebUtil;
import com.ralnoro.solutions.casemgmt.web.util.WindowLayout;
import com.ralnoro.solutions.cpb.menu.Menu;
import com.ralnoro.solutions.cpb.menu.MenuItem;
import com.ralnoro.solutions.cpb.menu.MenuJSONEncoder2;
import com.ralnoro.solutions.cpb.util.DateUtil;
import com.ralnoro.solutions.cpb.web.datagrid.ColumnSortInfo;
import com.ralnoro.solutions.cpb.web.datagrid.GridSortInfo;
import com.ralnoro.solutions.cpb.web.datagrid.GridSortInfoImpl;
import com.ralnoro.solutions.cpb.web.table.renderer.LinkCellRenderer;
import com.ralnoro.svcs.audit.client.Audit;
import com.ralnoro.svcs.audit.client.AuditRecorderInterface;
import com.ralnoro.svcs.audit.client.AuditableAction;
import com.ralnoro.table.SortException;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Model for the results grid for search screens.
 *
 * @param <T>
 *            the table entity
 */
public class SearchModel<T extends BaseEntity> {

	/**
	 * Flag that indicates whether search results items can be selected.
	 */
	private boolean selectable;

	/**
	 * Flag that indicates whether multiple search results items can be selected. (Otherwise only one item may be selected.)
	 */
	private boolean selectMultiple;

	/**
	 * Data for search results grid, each row is a map of column name to value.
	 */
	private List<Map<String, Object>> data;

	/**
	 * Entity keys for the full result set.
	 */
	private List<Long> entityKeys;

	/**
	 * Type of item which may be selected by users.
	 */
	private SelectableItemType selectType;

	/**
	 * Type of menu to associate with each search result row.
	 */
	private PopupMenuType popupType;

	/**
	 * Flag that indicates whether entity ID links should open the corresponding entity's popup window.
	 */
	private boolean linkToPopups;

	/**
	 * Action provider for search screen.
	 */
	protected HttpActionProvider actionProvider;

	/**
	 * Search context.
	 */
	protected SearchContext searchContext;

	/**
	 * Entity service being used.
	 */
	protected transient EntityServiceInterface<T> service;

	/**
	 * The row in the entity keys that is displayed at the top of the result grid page.
	 */
	protected int startRow = -1;

	/**
	 * The row in the entity keys that is displayed at the bottom of the result grid page.
	 */
	protected int endRow = -1;

	/** Used to keep track of next unique action provider id. */
	private static AtomicInteger nextUniqueId = new AtomicInteger(1);

	/** Flag indicating whether sort is allowed. */
	protected boolean sortAllowed;

	/** Array of column names that are currently used to sort. */
	private String[] sortedColumns;

	/**
	 * Array of directions used to sort columns based on sortedColumns array: 0 (ASCENDING) or 1 (DESCENDING).
	 */
	private int[] sortDirections;

	/** Array of column names that may be used to sort. */
	private List<String> sortableColumns;

	/**
	 * List of DB keys for selected items.
	 */
	private List<Long> selectedItems;

	/**
	 * Constructor.
	 * @param searchContext the search context
	 * @param service the associated entity service
	 */
	public SearchModel(SearchContext searchContext, EntityServiceInterface<T> service) {
		// Neither selection nor a popup menu is used, and linkToPopups stays false.
		this(searchContext, service, false, false);
	}

	/**
	 * Constructor.
	 *
	 * @param searchContext
	 *            the search context
	 * @param selectType
	 *            the type of selectable item for this search
	 * @param service the associated entity service
	 */
	public SearchModel(SearchContext searchContext, SelectableItemType selectType, EntityServiceInterface<T> service) {
		// Selection is always enabled here, and the select type sets single or multiple mode.
		this(searchContext, service, true, selectType.isSelectMultiple());
		this.selectType = selectType;
		// In select mode, ID links open read-only popup windows instead of the editable main
		// dialog.
		linkToPopups = true;
	}

	/**
	 * Constructor.
	 *
	 * @param searchContext
	 *            the search context
	 * @param popupMenuType type of popup menu
	 * @param service the associated entity service
	 */
	public SearchModel(SearchContext searchContext, PopupMenuType popupMenuType, EntityServiceInterface<T> service) {
		this(searchContext, service, false, false);
		popupType = popupMenuType;
		linkToPopups = false;
	}

	/**
	 * Private constructor.
	 * @param searchContext the search context
	 * @param service the entity service
	 * @param selectable whether selectable items
	 * @param multiple whether multiple select enabled
	 */
	private SearchModel(SearchContext searchContext, EntityServiceInterface<T> service, boolean selectable, boolean multiple) {
		actionProvider = new HttpActionProvider();
		// The counter is static and atomic, so every instance in the JVM gets a distinct provider
		// name, even when created concurrently.
		actionProvider.setName("AP_SearchModel" + nextUniqueId.getAndIncrement());

		this.service = service;
		this.searchContext = searchContext;
		this.selectable = selectable;
		selectMultiple = multiple;
		selectedItems = new ArrayList<Long>();
		// Keys and data begin as empty lists, so paging and row counts work before any search.
		setEntityKeys(new ArrayList<Long>(0));
		data = new ArrayList<Map<String, Object>>();
		// Both sort initialisers read the search context, so it has to be assigned before these
		// calls.
		initializeSortableColumns();
		initializeSortedColumns();
	}

	/**
	 * Creates JSON array that represents the columns in the data grid.
	 *
	 * @return JSON string
	 */
	public String getColumnsAsJson() {

		try {
			JSONStringer w = new JSONStringer();
			w.array();
			// column fields and names
			for (int i = 0; i < getDataColumnCount(); i++) {
				w.object();
				// Grid column 0 is the selection column, so data columns are asked for at index i
				// + 1.
				w.key("field").value(getColumnField(i + 1)); // Skip selection column
				w.key("label").value(getColumnName(i + 1)); // Skip selection column
				w.endObject();
			}
			w.endArray();
			return w.toString();
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Gets the selectable flag.
	 *
	 * @return the boolean
	 */
	public boolean isSelectable() {
		return selectable;
	}

	/**
	 * Toggles selection of an item in the selection state based on whether searches and selections are enabled on the page (selectable) and single/multi (selectMultiple).
	 *
	 * @param selectedItemKey
	 *            key for selectedItem
	 */
	public synchronized void toggleSelectedItem(Long selectedItemKey) {
		// If the model is not selectable, the call does nothing.
		if (selectable) {
			if (selectMultiple) {
				if (selectedItems.contains(selectedItemKey)) {
					// This passes a Long object, so remove(Object) takes out the key rather than
					// an entry at an index.
					selectedItems.remove(selectedItemKey);
				} else {
					selectedItems.add(selectedItemKey);
				}
			} else {
				// In single-select mode the list holds at most one key, the one clicked last.
				selectedItems.clear();
				selectedItems.add(selectedItemKey);
			}
		}
	}

	/**
	 * Resets the model if information or search context changes.
	 */
	public void reset() {
		if (searchContext != null) {
			searchContext.reset();
		}

		if (entityKeys != null) {
			entityKeys.clear();
		}

		data.clear();

		if (selectedItems != null) {
			selectedItems.clear();
		}
	}

	/**
	 * Executes search using the current search filters. Typically used when a user executes a new search.
	 */
	public void performSearch() {
		// Keys are replaced before the audit record is written, so a failed search writes no audit
		// entry.
		initializeModel(doSearch());
		Audit audit = WebUtil.initAudit();
		audit.setActionType(AuditableAction.EXECUTE.toString());
		audit.setAuditInfo(getFiltersString());
		audit.setObjectId(getObjectTypeId());
		AuditRecorderInterface auditRecorder = (AuditRecorderInterface) ServiceLocator.getService("auditRecorder");
		auditRecorder.log(audit);
	}

	/**
	 * Performs the search and returns the ordered entity keys.
	 */
	protected List<Long> doSearch() {
		// Only keys come back here; entities are loaded a page at a time in populateModel.
		return service.getOrderedKeys(searchContext.getAllSearchFilters(), searchContext.getResultFields(), searchContext.getSortInfo());
	}

	/** Reorders the entity keys based upon the search context settings. */
	public void reorderKeys() {
		initializeModel( //
				service.getReorderedKeys(getEntityKeys(), searchContext.getResultFields(), searchContext.getSortInfo()));
	}

	/**
	 * Bypass the search and use the specified entity keys to continue with initializing the model and sorting.
	 *
	 * @param keys
	 *            the keys of the entity to bypass search
	 */
	public void bypassSearch(List<Long> keys) {
		// The keys given are kept and reordered under the current result fields and sort info.
		setEntityKeys(keys);
		reorderKeys();
	}

	/**
	 * Initializes the model using specified entity keys, clearing the row data and re-evaluating the end row.
	 *
	 * @param keys
	 *            the keys
	 */
	private void initializeModel(List<Long> keys) {
		setEntityKeys(keys);
		// Row data for the old keys is dropped, so populateModel must run before the grid shows
		// rows again.
		data.clear();
		verifyEndRow();
	}

	/**
	 * Re-evaluates the end row based on start row and current page size, and the number of entityKeys.
	 */
	protected void verifyEndRow() {
		// With startRow 0, page size 20 and 7 keys, endRow is min(20, 7) - 1 = 6. With the initial
		// startRow of -1 the value is one short of a full page.
		endRow = Math.min(startRow + getPageSize(), entityKeys.size()) - 1;
	}

	/**
	 * Loads the data objects for the results and populates the table model that stores them. Only the keys of objects in the current page range are used.
	 */
	public void populateModel() {
		data.clear();
		// Selection is cleared whenever a page is loaded, so selections do not last across paging.
		selectedItems.clear();

		List<Long> keys = getCurrentPageKeys();
		List<T> entities = service.getEntities(keys, true);

		Map<Long, T> entityMap = new HashMap<Long, T>(entities.size());

		for (T entity : entities) {
			entityMap.put(entity.getKey(), entity);
		}

		// make the list of datamaps for the table model
		for (Long key : keys) {
			Map<String, Object> rowData = new HashMap<String, Object>();

			T entity = entityMap.get(key);
			// Every key on the page must have a loaded entity; a missing one gives a
			// NullPointerException here.
			Map<FieldDefinition, Object> entityFieldMap = entity.getFieldMap();

			for (SearchField field : searchContext.getResultFields()) {
				Object rawValue = entityFieldMap.get(field.getFieldDefinition());
				// Each result field is stored under its field name, which the grid matches to the
				// "field" values from getColumnsAsJson.
				Object value = SearchModel.createTableCellValue(rawValue, field, key, linkToPopups);
				rowData.put(field.getFieldName(), value);
			}
			Long entityKey = entity.getKey();

			// The entity key is always added to the row, next to the result field columns.
			rowData.put("entityKey", entityKey);

			data.add(rowData);
		}
	}

	/**
	 * Creates the cell value for a specific entity column.
	 *
	 * @param rawValue
	 *            the raw field value
	 * @param field
	 *            the field
	 * @param linkToPopups
	 *            the link to popups
	 * @param key the key
	 * @return the object
	 */
	public static Object createTableCellValue(Object rawValue, SearchField field, long key, boolean linkToPopups) {
		if (rawValue == null) {
			// A null value becomes an empty cell for every field type.
			return "";
		}

		FieldDefinition fieldDef = field.getFieldDefinition();

		// Is this a reference table value?
		if (field.getRefTableName() != null) {
			ReferenceTableService rts = ServiceLocator.getReferenceTableService();
			Map<String, String> refTableValueMap = rts.getReferenceTableValues(field.getRefTableName(), false);
			// Booleans are turned into "1" or "0" so they can match reference table codes. An
			// unmatched value falls back to its own text.
			String stringValue = rawValue instanceof Boolean ? ((Boolean) rawValue).booleanValue() ? "1" : "0" : rawValue.toString();
			String displayValue = refTableValueMap.get(stringValue);
			return StringEscapeUtils.escapeHtml(displayValue != null ? displayValue : rawValue.toString());
		}

		if (rawValue instanceof Boolean) {
			boolean val = ((Boolean) rawValue).booleanValue();
			// Booleans with no reference table show as localized yes/no text.
			return AppProperties.getProperty(val ? "yesno.yes.txt" : "yesno.no.txt");
		}

		if (DBField.CASE_CASE_ID.equals(fieldDef) || DBField.INCIDENT_INCIDENT_ID.equals(fieldDef) || DBField.PARTY_PARTY_ID.equals(fieldDef) || DBField.RR_RR_ID.equals(fieldDef) //
				|| DBField.EFILE_EFILE_ID.equals(fieldDef)) {
			return createLinkCellValue(rawValue, field, key, linkToPopups);
		}

		// It's not an ID field, so we do formatting based on the field's format or data type.
		try {
			// Are we a user_name field?
			String format = field.getFormat();

			// A blank user id gives a non-breaking space entity so the cell does not collapse.
			if ("user_name".equals(format)) {
				String userId = (String) rawValue;
				if (StringUtils.isBlank(userId)) {
					return "&#160;";
				}

				String displayName = UserDisplayUtil.getUserDisplayName(userId, false /* abbreviate */);
				// if no user information exists in audit tables, display the original userId
				if (StringUtils.isBlank(displayName)) {
					// Only this fallback is escaped here; the display name from UserDisplayUtil is
					// returned as it is.
					displayName = StringEscapeUtils.escapeHtml(userId);
				}

				return displayName;
			}

			Locale locale = ServiceLocator.getLocaleResolver().getUserLocale();

			switch (fieldDef.getFieldType()) {
				case BIGINT:
				case DOUBLE:
					// A field format is used as a DecimalFormat pattern. A bad pattern throws
					// IllegalArgumentException, which drops through to the escaped toString
					// result.
					NumberFormat numFormat = (format == null) ? NumberFormat.getInstance(locale) : new DecimalFormat(format);
					return numFormat.format(rawValue);
				case DATE:
					return DateUtil.formatPreferredDate((Date) rawValue, locale);
				case TIMESTAMP:
					return DateUtil.formatPreferredDateTime((Date) rawValue, locale);
				default:
					break;
			}
		} catch (IllegalArgumentException iae) {
			// invalid format -- catch and use toString value as below
		}

		// Every type not handled above, and every formatting failure, ends here as HTML-escaped
		// text.
		return StringEscapeUtils.escapeHtml(rawValue.toString());
	}

	/**
	 * Creates the cell value for entity links.
	 *
	 * @param rawValue
	 *            the raw field value
	 * @param field
	 *            the field
	 * @param linkToPopups
	 *            the link to popups
	 * @param key
	 *            the key
	 * @return the object
	 */
	private static Object createLinkCellValue(Object rawValue, SearchField field, long key, boolean linkToPopups) {
		// Set the action to one that outputs the object layout
		String table = field.getTableName();
		// The action name is the table name with its first letter capitalized, for example a table
		// named CASE gives "Case".
		String action = StringUtil.capitalizeFirstChar(table.toLowerCase());
		// For RR, action is Report, not rr, so capitalizing rr won't do
		if ("rr".equalsIgnoreCase(action)) {
			action = "Report";
		} else if ("efile".equalsIgnoreCase(action)) {
			action = "EFiling";
		}

		LinkCellRenderer.ValueObject renderer = null;
		// A popup link is read-only and targets the "appPopup" window; otherwise the link opens an
		// editable main dialog in the same window.
		if (linkToPopups) {
			renderer = new LinkCellRenderer.ValueObject(WebUtil.buildEntityURL(action, key, ViewMode.READ_ONLY, WindowLayout.POPUP_WINDOW), rawValue.toString(), "appPopup", null);
		} else {
			renderer = new LinkCellRenderer.ValueObject( //
					WebUtil.buildEntityURL(action, key, ViewMode.EDITABLE, WindowLayout.MAIN_DIALOG), //
					rawValue.toString(), null, null);
		}

		String url = "<a href='" + renderer.getUrl() + "'";
		if (renderer.getTarget() != null) {
			url += (" target='" + renderer.getTarget() + "'");
		}
		// Only the link label is HTML-escaped; the URL and target are put into the attribute as
		// they are.
		url += (">" + StringEscapeUtils.escapeHtml(renderer.getLinkLabel()) + "</a>");
		return url;
	}

	/**
	 * Returns the JSON popup menu for a search result row.
	 *
	 * @param request
	 *            the request
	 * @param key
	 *            the key
	 * @return the popup menu as JSON, or an empty string if there is no popup menu
	 * @throws JSONException
	 */
	public String createActionMenu(HttpServletRequest request, Long key) throws JSONException {
		if (popupType != null) {
			PopupMenuModel model = popupType.getPopupMenuModel();
			// The key has to be non-null here, because toString is called on it.
			List<MenuItem> items = model.getModel(request, key.toString());
			Menu menu = new Menu(items);
			return MenuJSONEncoder2.menuToJSON(menu, false, request);
		}

		// Else it's select and has no popup menu
		return "";
	}

	/**
	 * Gets the row count for the entire result set.
	 *
	 * @return the row count
	 */
	public int getRowCount() {
		return entityKeys.size();
	}

	/**
	 * Gets the number of columns in the results grid.
	 * @return number of columsn
	 */
	public final int getDataColumnCount() {
		return searchContext.getResultFields().size();
	}

	/**
	 * Populates the data model and returns the constructed datamaps.
	 *
	 * @param request
	 *            the request
	 * @return the list
	 */
	public List<Map<String, Object>> buildDisplayData(HttpServletRequest request) {
		populateModel();

		// Each item must have a col_X entry that matches its position in the column array for the response
		for (Map<String, Object> rowData : data) {
			// Every row gets col_0 = 0 to fill the selection column position the grid expects.
			rowData.put("col_0", 0); // Add first position for this field
		}

		return data;
	}

	/**
	 * Gets the keys list for the entire result set.
	 *
	 * @return the keys list
	 */
	public List<Long> getEntityKeys() {
		return entityKeys;
	}

	/**
	 * Sets the keys for the entire result set. Do not call this publicly - use performSearch() instead!
	 *
	 * @param keys
	 *            the keys list
	 */
	protected void setEntityKeys(List<Long> keys) {
		entityKeys = keys;
	}

	/**
	 * Gets the search context.
	 *
	 * @return the search context
	 */
	public SearchContext getSearchContext() {
		return searchContext;
	}

	/**
	 * Get the page size for search tables.
	 * @return page size
	 */
	public int getPageSize() {
		return ServiceLocator.getMetadataRepositoryService().getTableRecordsPerPage();
	}

	/**
	 * Gets the page number for the current row range.
	 *
	 * @return the page number
	 */
	public int getPageNumber() {
		// Integer division turns a zero-based startRow into a one-based page number, for example
		// startRow 40 with page size 20 gives page 3.
		return startRow / getPageSize() + 1;
	}

	/**
	 * Gets the action provider.
	 *
	 * @return the actionProvider
	 */
	public HttpActionProvider getActionProvider() {
		return actionProvider;
	}

	/**
	 * Sets the range.
	 *
	 * @param startIndex
	 *            the start index
	 * @param endIndex
	 *            the end index
	 */
	public void setRange(int startIndex, int endIndex) {
		if (startIndex != startRow || endIndex != endRow) {
			startRow = startIndex;
			// The end is clamped to the last key; with no keys it becomes -1.
			endRow = Math.min(endIndex, getRowCount() - 1);
		}
	}

	/**
	 * Sets the next range.
	 *
	 * @param startIndex
	 *            the start index
	 * @param endIndex
	 *            the end index
	 */
	public void setNextRange(int startIndex, int endIndex) {

	}

	/**
	 * Gets the start row.
	 *
	 * @return startRow
	 */
	public int getStartIndex() {
		return startRow;
	}

	/**
	 * Gets the end index.
	 *
	 * @return the end index
	 */
	public int getEndIndex() {
		return endRow;
	}

	/**
	 * Returns keys for entities on the current pager page.
	 *
	 * @return List of keys
	 */
	public List<Long> getCurrentPageKeys() {
		if (CollectionUtils.isEmpty(entityKeys)) {
			return new ArrayList<Long>(0);
		} else {
			// If passed range was invalidated by a reorder, reset to first page
			if (startRow >= entityKeys.size()) {
				startRow = 0;
				verifyEndRow();
			}
			// subList is a view of entityKeys, not a copy, and the end is exclusive, so endRow + 1
			// takes in the endRow key.
			return entityKeys.subList(startRow, endRow + 1);
		}
	}

	/**
	 * Gets the column field.
	 *
	 * @param columnIndex
	 *            the column index
	 * @return the column field
	 */
	public String getColumnField(int columnIndex) {
		if (columnIndex == 0) {
			return "";
		}

		List<SearchField> fields = searchContext.getResultFields();
		// Column indices start at 1 for data because column 0 is the selection column.
		FieldDefinition fieldDef = fields.get(columnIndex - 1).getFieldDefinition();
		return fieldDef.getFieldName();
	}

	/**
	 * Gets the column name.
	 *
	 * @param columnIndex
	 *            the index (0..n)
	 * @return the column name (or "" is index == 0)
	 */
	public String getColumnName(int columnIndex) {
		if (columnIndex == 0) {
			return "";
		}

		// Accessors are zero-based, but column 0 is the checkbox
		List<SearchField> fields = searchContext.getResultFields();
		FieldDefinition fieldDef = fields.get(columnIndex - 1).getFieldDefinition();
		return AppProperties.getProperty(RBKeysUtil.getHeaderTitleRBKey(fieldDef.getQualifiedFieldName()));
	}

	/**
	 * Checks if a cell is editable.
	 *
	 * @param rowIndex
	 *            the row index
	 * @param columnIndex
	 *            the column index
	 * @return false always - it's read only
	 */
	public boolean isCellEditable(int rowIndex, int columnIndex) {

		return false;
	}

	/**
	 * Gets the sorted columns.
	 *
	 * @return the sortedColumns
	 */
	public String[] getSortedColumns() {
		return sortedColumns;
	}

	/**
	 * Gets the current sorting directions: ASCENDING (0) or DESCENDING (1).
	 *
	 * @return the sortedDirections
	 */
	public int[] getSortedDirections() {
		return sortDirections;
	}

	/**
	 * Checks if is column sortable.
	 *
	 * @param columnName
	 *            the column name
	 * @return true, if is column sortable
	 */
	public boolean isColumnSortable(String columnName) {
		for (String column : sortableColumns) {
			if (column.equals(columnName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns whether sort is allowed.
	 *
	 * @return true if sort is allowed.
	 */
	public boolean isSortAllowed() {
		return sortAllowed;
	}

	/**
	 * Change whether sort is allowed.
	 * @param allowed new value
	 */
	public void setSortAllowed(boolean allowed) {
		sortAllowed = allowed;
	}

	/**
	 * Sorts the column names based on direction. Caches the sorted directions for each column.
	 *
	 * @param columnNames
	 *            the column names
	 * @param direction
	 *            the directions (0..n)
	 * @throws SortException
	 *             the sort exception
	 */
	public void sort(String[] columnNames, int[] direction) throws SortException {
		// The new sort goes into the context first, so the cached arrays and the new search both
		// use it.
		searchContext.updateSortInfo(new GridSortInfoImpl(columnNames, direction));
		initializeSortedColumns();
		// Sorting runs a full search again, which also writes an audit record.
		performSearch();
	}

	/** Initialize the sorted columns array from the search context's sort info. */
	public void initializeSortedColumns() {
		List<String> cols = new ArrayList<String>();
		List<Integer> dirs = new ArrayList<Integer>();

		for (ColumnSortInfo csi : searchContext.getSortInfo()) {
			cols.add(csi.getColumnId());
			// Directions are stored as 0 for ascending and 1 for descending, to match
			// getSortedDirections.
			dirs.add(csi.isAscending() ? 0 : 1);
		}

		sortedColumns = cols.toArray(new String[cols.size()]);
		sortDirections = new int[dirs.size()];
		for (int i = 0; i < dirs.size(); i++) {
			sortDirections[i] = dirs.get(i);
		}
	}

	/** Initializes the sortable columns array. */
	public void initializeSortableColumns() {
		// Every result field can be sorted; sortAllowed goes back to true each time this runs.
		sortAllowed = true;
		sortableColumns = new ArrayList<String>();
		for (SearchField result : searchContext.getResultFields()) {
			sortableColumns.add(result.getFieldName());
		}
	}

	/**
	 * Convenience function to return the select type name as the name to use as the RenderCellFunc for columns 0.
	 *
	 * @return the first column render cell
	 */
	public String getFirstColumnRenderCell() {
		if (selectType != null) {
			StringBuilder sb = new StringBuilder("SearchGrid.selectionRenderCellFunc(");
			sb.append("'");
			// This local variable hides the selectMultiple field and takes its value from the
			// select type.
			boolean selectMultiple = selectType.isSelectMultiple();
			sb.append(selectMultiple ? "checkbox" : "radio");
			sb.append("', ");
			sb.append("'");
			// Only the title is escaped for JavaScript inside HTML; the select type name is
			// inserted as it is.
			String escapedTitle = StringUtil.escapeJSForHTML(selectType.getTitle());
			sb.append(selectType.getName()).append("', '").append(escapedTitle).append("'");
			sb.append(")");
			return sb.toString();
		} else if (popupType != null) {
			return "SearchGrid.createActionMenuRenderCellFunc";
		} else {
			return null;
		}
	}

	/**
	 * Returns a representation of search filters as a string.
	 * @return JSON string
	 */
	protected String getFiltersString() {

		try {
			JSONStringer w = new JSONStringer();
			w.array();
			for (WebSearchFilter filter : searchContext.getAllSearchFilters()) {
				w.object();
				w.key("field").value(filter.getFieldDefinition().getFieldName());
				w.key("op").value(filter.getType().toString());
				// Filter values are written as the string from their toString, not as a JSON
				// array.
				w.key("value").value(filter.getValues().toString());
				w.endObject();
			}
			w.endArray();
			return w.toString();
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the search object type id, derived from the class name of the search context's sort info.
	 *
	 * @return the object type id.
	 */
	protected String getObjectTypeId() {
		String returnValue = "";
		GridSortInfo sortInfo = searchContext.getSortInfo();
		String className = sortInfo.getClass().getName();

		// Matching is by substring in the sort info class name, and the first match wins, so a
		// name containing both "Case" and "Report" maps to the case search type.
		if (className.contains("Case")) {
			returnValue = String.valueOf(AppObjectTypes.CASE_SEARCH_OBJECT_TYPE_ID.getObjectTypeID());
		} else if (className.contains("Incident")) {
			returnValue = String.valueOf(AppObjectTypes.INCIDENT_SEARCH_OBJECT_TYPE_ID.getObjectTypeID());
		} else if (className.contains("Party")) {
			returnValue = String.valueOf(AppObjectTypes.PARTY_SEARCH_OBJECT_TYPE_ID.getObjectTypeID());
		} else if (className.contains("Report")) {
			returnValue = String.valueOf(AppObjectTypes.REPORT_SEARCH_OBJECT_TYPE_ID.getObjectTypeID());
		} else if (className.contains("EFile")) {
			returnValue = String.valueOf(AppObjectTypes.EFILE_SEARCH_OBJECT_TYPE_ID.getObjectTypeID());
		} else {
			returnValue = String.valueOf(AppObjectTypes.GENERIC_SEARCH_OBJECT_TYPE_ID.getObjectTypeID());
		}

		return returnValue;
	}
}
