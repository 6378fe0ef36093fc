package com.ralnoro.solutions.casemgmt.export;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Wrapper class for the different Excel formats produced by implementations
 * of {@link Workbook}.
 */
public enum ExcelFormat {
	@Deprecated
	EXCEL_97(HSSFWorkbook.class, "xls", "application/vnd.ms-excel"),
	EXCEL_2007(XSSFWorkbook.class, 	"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
	
	public final static ExcelFormat DEFAULT = EXCEL_2007;
	
	private Class<?> workbookClazz;
	private String extension;
	private String contentType;
	
	ExcelFormat(Class<?> workbookClazz, String extension, String contentType) {
		this.workbookClazz = workbookClazz;
		this.extension = extension;
		this.contentType = contentType;
	}
	
	/**
	 * Create a new {@link Workbook} for this format.
	 */
	public Workbook createWorkbook() {
		try {
			// Needs each workbook class to have an accessible no-argument constructor.
			return (Workbook)workbookClazz.newInstance();
		} catch (InstantiationException e) {
			throw new RuntimeException("Could not create Excel workbook", e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Could not create Excel workbook", e);
		}
	}
	
	/**
	 * Returns the Excel format for the given file extension.
	 * 
	 * @param extension file extension
	 */
	public static ExcelFormat forExtension(String extension) {
		// The match ignores case, so "XLSX" and "xlsx" both give EXCEL_2007.
		for (ExcelFormat format : values()) {
			if (format.getExtension().equalsIgnoreCase(extension)) {
				return format;
			}
		}
		// An unknown or null extension falls back to EXCEL_2007 instead of failing.
		return DEFAULT;
	}
	
	public String getContentType() {
		return contentType;
	}
	
	public String getExtension() {
		return extension;
	}
	
	@Override
	public String toString() {
		return "[ExcelFormat: extension=" + this.getExtension() + ", contentType=" + this.getContentType() + "]";
	}
}
