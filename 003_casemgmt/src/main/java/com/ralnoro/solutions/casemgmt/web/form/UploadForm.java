package com.ralnoro.solutions.casemgmt.web.form;

import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;

/**
 * Action form of a file upload: the uploaded file (form property file).
 */
public class UploadForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	/**
	 * Struts fills this from the form property file.
	 */
	private FormFile file;

	public FormFile getFile() {
		return file;
	}

	public void setFile(FormFile file) {
		this.file = file;
	}
}
