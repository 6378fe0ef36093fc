/* Stand-in for the platform's multipart sanitizer: turns the parsed parts of a multipart request into a map of form field name to UTF-8 text, leaving the file parts out. */
package com.ralnoro.fraud.commons.webapp.servlet.util;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;

public class MultiPartSanitizer {

    public MultiPartSanitizer() {
    }

    /** Form field name to its value read as UTF-8; file parts are skipped. */
    public Map<String, Object> sanitizeFileItems(List<FileItem> fileItems, HttpServletRequest request) {
        Map<String, Object> formFields = new HashMap<String, Object>();
        for (FileItem item : fileItems) {
            if (item.isFormField()) {
                try {
                    formFields.put(item.getFieldName(), item.getString("UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return formFields;
    }
}
