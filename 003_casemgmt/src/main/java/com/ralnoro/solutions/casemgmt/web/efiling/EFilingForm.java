package com.ralnoro.solutions.casemgmt.web.efiling;

import com.ralnoro.solutions.casemgmt.web.entity.AbstractEntityForm;

/**
 * The form of the efile page.
 */
public class EFilingForm extends AbstractEntityForm {
	/**
	 * The form adds no fields to those of AbstractEntityForm.
	 */
	private static final long serialVersionUID = 1L;
}
