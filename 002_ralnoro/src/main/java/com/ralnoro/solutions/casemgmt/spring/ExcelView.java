package com.ralnoro.solutions.casemgmt.spring;

import com.ralnoro.solutions.casemgmt.export.ExcelFormat;
import com.ralnoro.solutions.casemgmt.export.ExcelGenerator;
import com.ralnoro.solutions.casemgmt.export.ExcelOptions;
import com.ralnoro.solutions.cpb.screendefs.DataGrid;
import com.ralnoro.solutions.cpb.web.datagrid.DataGridState;
import com.ralnoro.solutions.cpb.web.runtime.WebCPBRuntimeService;
import com.ralnoro.solutions.cpb.web.runtime.WebUIContext;
import com.ralnoro.solutions.cpb.web.services.DataGridController;
import com.ralnoro.solutions.cpb.web.services.WebCPBServiceLocator;

import flex.messaging.util.StringUtils;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.web.servlet.view.AbstractView;

/**
 * Streams a data grid as an Excel attachment. The grid is found through the CPB UI context named
 * in the request parameters.
 */
public class ExcelView extends AbstractView
{
	private final Logger LOGGER = Logger.getLogger(ExcelView.class);

	private static final String PARAM_FILE_NAME = "fileName";

	public boolean isAllowUnsafeExcel97()
	{
		return allowUnsafeExcel97;
	}

	public void setAllowUnsafeExcel97(boolean allowUnsafeExcel97)
	{
		this.allowUnsafeExcel97 = allowUnsafeExcel97;
	}

	private boolean allowUnsafeExcel97 = false;

	/**
	 * by default, this view uses the default <pre>ExcelFormat.DEFAULT</pre> format.
	 */
	public ExcelView()
	{
        super();
        setContentType(ExcelFormat.DEFAULT.getContentType());
	}

	@Override
	protected void renderMergedOutputModel(
		Map<String, Object> map,
		HttpServletRequest request,
		HttpServletResponse response) throws Exception
	{
		List<Map<String, Object>> gridData = getGridData(map);

		String uiContextID = request.getParameter("__cpb_uiContextId");
		String gridName = request.getParameter("__cpb_gridName");

		WebCPBRuntimeService cpbRuntimeService = WebCPBServiceLocator.getCPBRuntimeService();
		WebUIContext uiContext = cpbRuntimeService.getUIContext(uiContextID, request);

		DataGridState state = DataGridController.getGridStateFromUIContext(gridName, uiContext);
		DataGrid grid = state.getGrid();

		ExcelFormat format = getExcelFormat(request);
		ExcelGenerator generator = new ExcelGenerator(format, ExcelOptions.getFromRequest(request));
		generator.addGridDataSheet(uiContext, grid, gridData);
		Workbook workbook = generator.getWorkbook();

		String fileName = getFileName(gridName, request, format);

		// CR or LF in the name would be copied into the Content-Disposition header, so such a
		// request is rejected with 400 and nothing is written.
		if (fileName.contains("\r") || fileName.contains("\n"))
		{
		    LOGGER.error("Invalid value for request parameter \"" + PARAM_FILE_NAME + "\": contains CR/LF");
		    response.sendError(HttpServletResponse.SC_BAD_REQUEST);

		    return;
		}

		if (LOGGER.isDebugEnabled())
		{
		    String gridInfo = "Returning Excel view for " + grid.getName() + ": ";
		    LOGGER.debug(gridInfo + "Content-Type: " + format.getContentType());
		    LOGGER.debug("Attachment file name: " + fileName);
		}

		response.setContentType(format.getContentType());

		final String userAgent = request.getHeader("User-Agent");

		// Firefox gets the attachment file name in RFC2231 form
		if (userAgent != null && userAgent.contains("Firefox"))
		{
			// The name is percent-encoded after the UTF-8 prefix.
			String contentDisposition = "attachment; filename*=UTF-8''" + java.net.URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");

			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("Firefox user-agent detected; using RFC2231 to encode Content-Disposition file name: " + contentDisposition);
			}

			response.setHeader("Content-Disposition", contentDisposition);
		}
		else
		{
			// The file name is quoted so that special characters
			// are encapsulated.
			response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
		}

		workbook.write(response.getOutputStream());
	}

	/**
	 * Gets the appropriate {@code ExcelFormat} for the specified request.
	 * For safety, the 2007 (XSSF) format is always used
	 * unless allowUnsafeExcel97 is true.
	 * @param request
	 * @return the format for the request
	 */
	private ExcelFormat getExcelFormat(HttpServletRequest request)
	{
	    // A URI with no dot gives DEFAULT. With a dot but the flag off, it always gives
	    // EXCEL_2007. Only with the flag on does the extension pick the format: for example,
	    // "/grid.xls" gives forExtension("xls").
	    String uri = request.getRequestURI().toLowerCase();
		int lastDot = uri.lastIndexOf('.');

		if (lastDot == -1)
		{
		    return ExcelFormat.DEFAULT;
		}

		if (!allowUnsafeExcel97)
		{
		    return ExcelFormat.EXCEL_2007;
		}

		String extension = uri.substring(lastDot + 1);
		return ExcelFormat.forExtension(extension);
	}

	/**
	 * Gets the attachment file name from the request's "fileName" parameter, if specified;
	 * otherwise, gets the grid name; with appropriate extension appended
	 * @param gridName
	 * @param request
	 * @param format
	 * @return the attachment file name
	 */
	private String getFileName(String gridName, HttpServletRequest request, ExcelFormat format)
	{
	    String fileName = request.getParameter(PARAM_FILE_NAME);

	    if (StringUtils.isEmpty(fileName))
	    {
	        fileName = gridName;
	    }

		// The extension check ignores case, so "Report.XLSX" stays unchanged, while "Report"
		// becomes "Report.xlsx" when the format extension is xlsx.
		String fileNameLower = fileName.toLowerCase();
		String expectedExtension = "." + format.getExtension();

		if (!fileNameLower.endsWith(expectedExtension))
		{
			fileName = fileName + expectedExtension;
		}

		return fileName;
	}

	/**
	 * Gets the grid rows from the pre-built model.
	 * @param model
	 * @return a List of Maps, usually representing a list of GridRowState objects
	 */
	@SuppressWarnings("unchecked")
	protected List<Map<String, Object>> getGridData(Map<String, Object> model)
	{
	    // "mapList" takes precedence over "items" when both are present.
	    if (model.get("mapList") != null)
	    {
	        return (List<Map<String, Object>>)model.get("mapList");
	    }

	    return (List<Map<String, Object>>)model.get("items");
	}

}
