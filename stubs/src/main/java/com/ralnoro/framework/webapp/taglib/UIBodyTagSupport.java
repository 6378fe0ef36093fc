/* Stand-in for the platform's base body tag: a body tag whose state is reset through one initialize hook when the container releases it. */
package com.ralnoro.framework.webapp.taglib;

import javax.servlet.jsp.tagext.BodyTagSupport;

public class UIBodyTagSupport extends BodyTagSupport {

    private static final long serialVersionUID = 1L;

    /**
     * Resets the tag's state; with includeAttributes the attribute values go back to their
     * defaults too. Subclasses reset their own fields and call this.
     */
    protected void initialize(boolean includeAttributes) {
        setBodyContent(null);
    }

    @Override
    public void release() {
        super.release();
        initialize(true);
    }
}
