package com.ralnoro.solutions.casemgmt.web.search;

import org.apache.struts.action.Action;

/**
 * A search page's action.
 */
public abstract class AbstractSearchAction extends Action {

	/** Request attribute: the name of the form of the search criteria. */
	public static final String ATTRIBUTE_FORM_NAME = "searchFormName";
}
