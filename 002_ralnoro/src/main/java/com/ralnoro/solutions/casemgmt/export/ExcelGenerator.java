package com.ralnoro.solutions.casemgmt.export;

import com.ralnoro.solutions.casemgmt.cpb.web.datagrid.renderer.DataGridRefTableColumnRenderer;
import com.ralnoro.solutions.casemgmt.cpb.web.datagrid.renderer.DataGridUserNameColumnRenderer;
import com.ralnoro.solutions.casemgmt.rest.service.QueryMetrics;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.runtime.component.ScreenComponent;
import com.ralnoro.solutions.cpb.runtime.component.ScreenComponentRegistry;
import com.ralnoro.solutions.cpb.screendefs.DataGrid;
import com.ralnoro.solutions.cpb.screendefs.DataGridColumn;
import com.ralnoro.solutions.cpb.screendefs.DataGridColumnRenderer;
import com.ralnoro.solutions.cpb.screendefs.ExportableValueDataGridColumnRenderer;
import com.ralnoro.solutions.cpb.util.DateUtil;
import com.ralnoro.solutions.cpb.util.HyperlinkInfo;
import com.ralnoro.solutions.cpb.web.datagrid.renderer.DataGridDateColumnRendererFactory;
import com.ralnoro.solutions.cpb.web.datagrid.renderer.DataGridDateTimeColumnRenderer;
import com.ralnoro.solutions.cpb.web.runtime.component.WebGridComponent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.axis.utils.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.DateFormatConverter;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

public class ExcelGenerator {
	private Workbook workbook;
	private ExcelOptions options;
	private Map<String, CellStyle> styleMap;
	
	private static final ExcelFormat DEFAULT_EXCEL_FORMAT = ExcelFormat.DEFAULT;
	/**
	 * Multiplied by 256 in widenColumn, since sheet widths are counted in 1/256ths of a character.
	 */
	private static final int ADDITIONAL_DATE_FIELD_CHAR_COUNT = 10; // extra characters added to the width of date columns
	/**
	 * Auto-sizing measures every cell, so at 5000 rows or more columns keep their default width.
	 */
	private static final int LARGE_SHEET_ROW_COUNT_THRESHOLD = 5000; // row count at or above which auto-sizing is turned off
	
	private static Logger LOGGER = Logger.getLogger(ExcelGenerator.class);
    private static Logger PERF_LOGGER = Logger.getLogger("com.ralnoro.solutions.casemgmt.spring.ExcelGenerator.performance");

	/**
	 * Creates a generator that will create a new Excel 2007 Workbook and default
	 * Excel generation options.
	 */
	public ExcelGenerator()
		{ this(DEFAULT_EXCEL_FORMAT); }
	
	/**
	 * Creates a generator that will create a new Excel Workbook of the given format
	 * and default generation options.
	 */
	public ExcelGenerator(ExcelFormat format) 
		{ this(format, null); }
    
	/**
	 * Creates a generator that will create a new workbook of the provided format
	 * using the provided generation options. If options are null, the defaults
	 * options are used.
	 */
	public ExcelGenerator(ExcelFormat format, ExcelOptions options) {
		this.workbook = format.createWorkbook();
		// Null options fall back to a fresh ExcelOptions.
		this.options = options == null ? new ExcelOptions() : options;
		// Styles are made from this workbook, so they must be created after it and only used
		// within it.
		styleMap = createStyleMap();
	}
	
	private String getSheetTitle(UIContext uiContext, DataGrid grid) throws EvaluationException {
		String title = grid.getLabel(uiContext);
		if (StringUtils.isEmpty(title)) {
			title = grid.getName();
		}
		// A sheet name allows no characters such as ':' or '/', and is unique in the workbook
		String sheetTitle = WorkbookUtil.createSafeSheetName(title);
		for (int i = 2; workbook.getSheet(sheetTitle) != null; i++) {
			sheetTitle = WorkbookUtil.createSafeSheetName(title.substring(0, Math.min(title.length(), 24)) + " (" + i + ")");
		}
		return sheetTitle;
	}
	
	private Map<String, CellStyle> createStyleMap() {
		// the Excel date/time format is derived from the preferred US date/time pattern
		Map<String, CellStyle> styles = new HashMap<>();
		Locale locale = Locale.US;
		// The pattern is always taken for Locale.US, whatever the user's locale.
		String excelDateTimeFormatPattern = DateFormatConverter.convert(locale, DateUtil.getPreferredDateTimePattern(locale));
		
		// "bold" header style
		Font headerFont = workbook.createFont();
		headerFont.setBold(true);
		CellStyle style = workbook.createCellStyle();
		style.setAlignment(HorizontalAlignment.CENTER);
		style.setFont(headerFont);
		styles.put("header", style);
		
		// date/time with formatting
		style = workbook.createCellStyle();
		style.setAlignment(HorizontalAlignment.RIGHT);
		style.setWrapText(true);
		style.setDataFormat(workbook.createDataFormat().getFormat(excelDateTimeFormatPattern));	
		styles.put("dateTime", style);
	
		// hyperlink
		style = workbook.createCellStyle();
		Font hyperlinkFont = workbook.createFont();
		hyperlinkFont.setUnderline(Font.U_SINGLE);
		hyperlinkFont.setColor(IndexedColors.BLUE.getIndex());
		style.setFont(hyperlinkFont);
		styles.put("hyperlink", style);
		
		// safeFormula 
		if (style instanceof XSSFCellStyle) {
			style = workbook.createCellStyle();
			org.openxmlformats.schemas.spreadsheetml.x2006.main.CTXf coreXf =
			   ((XSSFCellStyle)style).getCoreXf();
			// A quote prefix makes Excel treat the cell text as literal, not as a formula.
			coreXf.setQuotePrefix(true);
			styles.put("safeFormula", style);
		}

		return styles;
	}
	
	public void addGridDataSheet(UIContext uiContext, DataGrid grid, List<Map<String, Object>> data) throws EvaluationException {
		QueryMetrics metrics = new QueryMetrics();
		
		if(LOGGER.isDebugEnabled()){
			LOGGER.debug("Adding sheet for grid data for grid: " + grid.getName());
		}
		
		// First, find the title of the DataGrid. If that's not set, use the name.
		String sheetTitle = getSheetTitle(uiContext, grid);
		
		// Create the sheet
		Sheet sheet = workbook.createSheet(sheetTitle);
		PrintSetup printSetup = sheet.getPrintSetup();
		sheet.setAutobreaks(true);
		printSetup.setFitHeight((short)1);
		printSetup.setFitWidth((short)1);
		
		// get columns
		List<DataGridColumn> columns = grid.getDataGridColumns(uiContext);
		List<DataGridColumn> extraColumns = getExtraColumnsToExport(grid, uiContext);
		if (extraColumns != null) {
			// The copy keeps the grid's own column list from gaining the extra columns.
			columns = new ArrayList<DataGridColumn>(columns); // copy the list before adding extras
			columns.addAll(extraColumns);
		}

		// build the column header row
		int rowNum = 0;
		if (options.getShowTitleRow()) {
			// Without the title row, data starts at row 0, and autoSizeColumns then sizes by the
			// first data row's cell count.
			Row titleRow = sheet.createRow(rowNum++);
			int cellIndex = 0;
			for (DataGridColumn column : columns) {
				Cell cell = titleRow.createCell(cellIndex++);
				cell.setCellValue(column.getHeader(uiContext));
				cell.setCellStyle(styleMap.get("header"));	
				escapeCellFormula(cell);	
			}
			
			if (options.getFreezeFirstRow()) {
				// Freezes only the header row, so it is set only when a title row exists.
				sheet.createFreezePane(0, 1);
			}
		}
		metrics.lapTime("Creating title row");
		
		// build each row of the data grid
		if(LOGGER.isDebugEnabled()){
			LOGGER.debug("Creating rows for " + grid.getName() + " (" + data.size() + " rows)");
		}
		List<Integer> dateColumns = new ArrayList<Integer>();
		for (Map<String, Object> rowData : data) {
			Row row = sheet.createRow(rowNum++);
			int cellIndex = 0;
			for (DataGridColumn column : columns) {
				String columnName = column.getName();
				DataGridColumnRenderer renderer = column.getRenderer(uiContext, grid.getName());

				Object value = rowData.get(columnName);
				Object cellValue;
				// A missing or null value becomes an empty string cell, never a blank cell.
				if (value == null) {
					cellValue = "";
				} else if (renderer instanceof ExportableValueDataGridColumnRenderer){
					ExportableValueDataGridColumnRenderer evdgcr = (ExportableValueDataGridColumnRenderer)renderer;
					// use exportable values unless code values are wanted for ref table/username columns
					if (options.getExportCodeDisplayValues() || 
						(!(evdgcr instanceof DataGridRefTableColumnRenderer) &&
						 !(evdgcr instanceof DataGridUserNameColumnRenderer))) {
						cellValue = evdgcr.getExportableValue(value, rowData);
					} else { // use code values
						cellValue = value.toString();
					}
					if (renderer instanceof DataGridDateTimeColumnRenderer ||
	    		    	renderer instanceof DataGridDateColumnRendererFactory) {
						// Dates written as ISO strings lose date formatting, so only real Date
						// values kept for display are noted for widening.
						if (!(cellValue instanceof Date) || !options.getExportDateDisplayValues()) {
							// export dates-times as ISO strings unless they are dates and date display values are wanted
		    				cellValue = ISODateTimeFormat.dateTime().print(new DateTime(cellValue)); 
						} else {
							// A column index is added once per row, so the list grows with row
							// count; only membership is used.
							dateColumns.add(cellIndex);
						}
		    		}
				} else {
					cellValue = value;
				}
				
				Cell cell = row.createCell(cellIndex++);
				setCellValue(cell, cellValue);
			}
		}
		metrics.lapTime("Creating rows for data (" +  data.size() + ")");
		
		// With no data rows the columns keep their default widths.
		if (!data.isEmpty()) {
			autoSizeColumns(sheet, grid, metrics, dateColumns);
		}
		
		metrics.complete();
		metrics.logMetrics(PERF_LOGGER, "Generating Excel workbook for grid " + grid.getName() + ":");
	}

	
	private List<DataGridColumn> getExtraColumnsToExport(DataGrid grid, UIContext uiContext) throws EvaluationException {
		List<DataGridColumn> columns = null;
		
		String componentName = grid.getComponentName();
		if (componentName != null) {
			ScreenComponent sc = ScreenComponentRegistry.getComponent(componentName);
			if (sc instanceof WebGridComponent) {
				WebGridComponent gridComponent = (WebGridComponent) sc;
				
				columns = gridComponent.getExtraColumnsToExport(grid, uiContext);
			}
		}
		
		return columns;
	}
	
	private void autoSizeColumns(Sheet sheet, DataGrid grid, QueryMetrics metrics, List<Integer> dateColumns) {
		// getLastRowNum is zero-based, so 4999 gives 5000 rows, which is at the threshold.
		int rowCount = sheet.getLastRowNum() + 1;
		boolean autoSizeColumns = rowCount < LARGE_SHEET_ROW_COUNT_THRESHOLD; // turn off autosize if row count too high
    	if (LOGGER.isDebugEnabled()) {
    		LOGGER.debug("Auto-sizing columns for " + grid.getName() + "? - " + autoSizeColumns);
    	}
    	
    	// autosize all of the columns
        if (autoSizeColumns) {
        	// Row 0 gives the column count, so every row is assumed to have as many cells as the
        	// first.
        	Row headerRow = sheet.getRow(0);
	        for (int col = 0; col < headerRow.getLastCellNum(); col++) {
	            sheet.autoSizeColumn(col);
	            // for cols with date fields add extra chars to widen col because auto-size isn't enough
	            if (dateColumns.contains(col)) {
	            	widenColumn(sheet, col, ADDITIONAL_DATE_FIELD_CHAR_COUNT);
	            }
	            // make sure that the column's new width is not below the minimum width
	            ensureMinColumnWidth(sheet, col);
	        }
        }
        metrics.lapTime("Auto-sizing columns");
	}
	
	private static void widenColumn(Sheet sheet, int col, int additionalCharCount) {
		int width = sheet.getColumnWidth(col);
		width += additionalCharCount * 256;
		// Capped at 65279, under the sheet's column width limit; ten extra characters add 2560.
		width = Math.min(width, 65279); // keep below the maximum column width
		sheet.setColumnWidth(col, width);
	}
	
	private static void ensureMinColumnWidth(Sheet sheet, int col) {
		// 2560 is ten characters in 1/256 units.
		final int MIN_WIDTH = 2560; // minimum col width
		
		int width = sheet.getColumnWidth(col);
		if (width < MIN_WIDTH) {
			sheet.setColumnWidth(col, MIN_WIDTH);
		}
	}

	/**
	 * Returns the current Workbook for this generator. 
	 */
	public Workbook getWorkbook()
		{ return workbook; }

	private void setCellValue(Cell cell, Object cellValue) {
		if (cellValue instanceof Date) {
			cell.setCellValue((Date) cellValue);
			cell.setCellStyle(styleMap.get("dateTime"));	
		} else if (cellValue instanceof HyperlinkInfo) {
			HyperlinkInfo info = (HyperlinkInfo)cellValue;
			// if user wants to export hyperlinks and this is a valid hyperlink
			if (options.getShowHyperlinks() && 
				info.href != null && !info.href.startsWith("javascript:")){
		        Hyperlink link = workbook.getCreationHelper().createHyperlink(HyperlinkType.URL);
		        link.setAddress(info.href);
		        // keep the label if it exists, otherwise use the href as the label
		        String label = info.label != null ? info.label : info.href;
		        link.setLabel(label);
		        cell.setHyperlink(link);
		        cell.setCellValue(label);
		        cell.setCellStyle(styleMap.get("hyperlink"));
			} else {
				// don't export the hyperlink, just the label
				cell.setCellValue(info.label);
			}
		} else if (cellValue instanceof Number) {
			// Every Number becomes a double, so long values over 2^53 lose precision.
			cell.setCellValue(((Number) cellValue).doubleValue());
		} else {
			String displayValue = cellValue == null ? "" : cellValue.toString();
			cell.setCellValue(displayValue); 
		}	
		
		// Runs after the value and style are set, so the quote-prefix style overrides date or
		// hyperlink styling when text starts with a formula character.
		escapeCellFormula(cell);
	}
	
	/**
	 * Marks non-numeric cells whose text starts like a formula with the quote-prefixed
	 * style, when available, so the text is not evaluated as a formula.
	 */
	@SuppressWarnings("deprecation")
	private void escapeCellFormula(Cell cell)
	{
		// Only non-numeric cells are read as strings; numeric cells would throw on
		// getStringCellValue.
		if(cell.getCellType() != Cell.CELL_TYPE_NUMERIC){
			String stringCellValue = cell.getStringCellValue();
			if((stringCellValue != null) && (stringCellValue.length() > 0)){
				final String chars = "=-+@";
				// Text starting with "=", "-", "+" or "@" is treated as a formula start, including
				// plain negative-looking text like "-5".
				if(chars.indexOf(stringCellValue.charAt(0)) >= 0){
					CellStyle safeFormulaStyle = styleMap.get("safeFormula");
					if(safeFormulaStyle != null){
						cell.setCellStyle(safeFormulaStyle);
					}
				}
			}
		}
	}
}
