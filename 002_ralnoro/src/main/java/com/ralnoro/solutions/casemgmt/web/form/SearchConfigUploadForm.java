/*
 * Checks an uploaded search configuration file the same way as report uploads, differing only in
 * the message key used when parsing fails. A missing file or blank name stops the check with one
 * error; otherwise an empty file is flagged and its bytes are still parsed.
 */
package com.ralnoro.solutions.casemgmt.web.form;

import java.io.ByteArrayInputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.jdom.input.SAXBuilder;

/**
 * User interface action form for search configuration XML uploads.
 */
public class SearchConfigUploadForm extends UploadForm {

	private static final long serialVersionUID = 1L;

	/** Logger. */
	private static final Logger logger = Logger.getLogger(SearchConfigUploadForm.class);

	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {

		ActionErrors errors = new ActionErrors();

		// Short-circuiting keeps getFileName() from running on a null file.
		if (null == getFile() || getFile().getFileName().length() == 0) {
			logger.error("No file was specified for upload.");
			errors.add("file", new ActionMessage("file.upload.null.error.txt"));
		} else {
			String fileName = this.getFile().getFileName();

			if (getFile().getFileSize() == 0) {
				logger.debug("Specified file (" + fileName + ") does not exist or is empty.");
				errors.add("file", new ActionMessage("file.upload.doesnotexist.error.txt"));
			}

			// Validate file contents
			try {
				SAXBuilder builder = new SAXBuilder();
				// A DOCTYPE declaration makes parsing fail here, so such files get the parse error
				// below.
				builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				builder.build(new ByteArrayInputStream(this.getFile().getFileData()));
			} catch (Exception e) {
				logger.error("File " + getFile().getFileName() + " is not acceptable well-formed XML", e);
				errors.add("file", new ActionMessage("search.upload.error.txt"));
			}

		}

		// An empty collection means the upload passed every check.
		return errors;
	}

}
