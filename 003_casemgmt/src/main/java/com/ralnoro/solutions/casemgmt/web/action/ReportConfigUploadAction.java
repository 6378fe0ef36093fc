package com.ralnoro.solutions.casemgmt.web.action;

import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.web.form.ReportConfigUploadForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

/**
 * The upload of a report configuration that its form accepted: the file is kept as the report
 * configuration of its name (which ReportRestUtils reads), then the mapping's page tells so.
 */
public class ReportConfigUploadAction extends Action {
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// The form must hold a file; its whole content is read into memory.
		FormFile file = ((ReportConfigUploadForm) form).getFile();
		ServiceLocator.getAttachmentService().addReportConfig(file.getFileName(), file.getFileData());
		// The mapping's parameter is used as the page path, not as a forward name.
		return new ActionForward(mapping.getParameter());
	}
}
