package com.ralnoro.solutions.casemgmt.web.form;

import java.io.Serializable;

import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;

/**
 * A form posting one file, as the multipart field <code>file</code>.
 */
public class UploadForm extends ActionForm implements Serializable {
	private static final long serialVersionUID = 1L;

	private transient FormFile file;

	public FormFile getFile() {
		return file;
	}

	public void setFile(FormFile file) {
		this.file = file;
	}
}
