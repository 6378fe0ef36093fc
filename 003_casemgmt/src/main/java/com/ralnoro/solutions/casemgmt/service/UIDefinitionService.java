package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.solutions.cpb.exception.UIDefinitionNotFoundException;
import com.ralnoro.solutions.cpb.runtime.UIDefinitionParseException;
import com.ralnoro.solutions.cpb.screendefs.UIDefinition;

import java.util.Locale;

/**
 * Reads the UI definitions (the screens of the pages) from their files.
 */
public interface UIDefinitionService {

	/**
	 * @return the definition in the named file of the application's content, which a site may
	 *         change
	 * @throws UIDefinitionNotFoundException when there is no such file
	 * @throws UIDefinitionParseException when the file is not a valid definition
	 */
	UIDefinition getUIDefinition(String fileName, Locale locale)
			throws UIDefinitionNotFoundException, UIDefinitionParseException;

	/**
	 * @return the definition in the named file shipped inside the application
	 * @throws UIDefinitionNotFoundException when there is no such file
	 * @throws UIDefinitionParseException when the file is not a valid definition
	 */
	UIDefinition getInternalUIDefinition(String fileName, Locale locale)
			throws UIDefinitionNotFoundException, UIDefinitionParseException;
}
