package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.svcs.dav.client.DAVContentException;

import java.io.InputStream;

/**
 * The application's content that a site may change without a new release: the menu definition
 * files, kept in the application's release folder of the content server.
 */
public interface AppContentService {

	/**
	 * @return the file of the main navigation menu
	 * @throws DAVContentException when the file cannot be read
	 */
	InputStream getMainNavigationMenuFile() throws DAVContentException;

	/**
	 * @return the named menu definition file, for example "caseMenu.xml"
	 * @throws DAVContentException when the file cannot be read
	 */
	InputStream getMenuDefinitionFile(String fileName) throws DAVContentException;

	/**
	 * @return the file of the menu items added to the main navigation menu for developers
	 * @throws DAVContentException when the file cannot be read
	 */
	InputStream getDevelopmentMenuFile() throws DAVContentException;
}
