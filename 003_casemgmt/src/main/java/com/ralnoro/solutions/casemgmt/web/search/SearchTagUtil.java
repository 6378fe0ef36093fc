package com.ralnoro.solutions.casemgmt.web.search;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * Output of the search page tags.
 */
public final class SearchTagUtil {
	private SearchTagUtil() {
	}

	public static void writeHTML(CharSequence html, PageContext pageContext) throws JspException {
		try {
			pageContext.getOut().print(html);
		} catch (IOException e) {
			// The writer's IOException is wrapped in a JspException so tags can throw it.
			throw new JspException(e);
		}
	}

	/** Writes the statements in a script element. */
	public static void writeJavaScript(CharSequence js, PageContext pageContext) throws JspException {
		// The text goes in as is, so it must not contain "</script>".
		writeHTML("<script type=\"text/javascript\">" + js + "</script>", pageContext);
	}
}
