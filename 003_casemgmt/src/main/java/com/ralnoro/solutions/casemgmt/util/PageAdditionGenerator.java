package com.ralnoro.solutions.casemgmt.util;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * Writes something a component needs onto the page once, after the page's own content (for
 * example a dialog). Components add generators to the session context under the page's key.
 */
public interface PageAdditionGenerator {

	/**
	 * Called once per page, after its content. Write only to out.
	 */
	void write(PageContext pageContext, JspWriter out) throws IOException;
}
