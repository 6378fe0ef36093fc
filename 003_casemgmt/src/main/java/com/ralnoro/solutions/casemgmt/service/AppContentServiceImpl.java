package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.svcs.dav.client.DAVContentException;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/**
 * Reads the application's content from a folder standing in for the content server: the menus are
 * in <code>&lt;content location&gt;&lt;Root.Dav.Products.Folder&gt;/&lt;Release.Dav.Subfolder&gt;/Menus/</code>.
 */
public class AppContentServiceImpl implements AppContentService, ResourceLoaderAware {

	/** Folder of the menu files in the release folder. */
	public static final String MENUS_FOLDER = "Menus/";

	public static final String MAIN_NAVIGATION_MENU_FILE = "mainNavigationMenu.xml";

	public static final String DEVELOPMENT_MENU_FILE = "developmentMenu.xml";

	private final String contentLocation;

	/**
	 * Set by Spring through ResourceLoaderAware after construction, so it is null inside the
	 * constructor.
	 */
	private ResourceLoader resourceLoader;

	/**
	 * @param contentLocation Spring resource location of the content root, ending with "/" (for
	 *        example "classpath:content/")
	 */
	public AppContentServiceImpl(String contentLocation) {
		this.contentLocation = contentLocation;
	}

	@Override
	public void setResourceLoader(ResourceLoader resourceLoader) {
		this.resourceLoader = resourceLoader;
	}

	@Override
	public InputStream getMainNavigationMenuFile() throws DAVContentException {
		return getMenuDefinitionFile(MAIN_NAVIGATION_MENU_FILE);
	}

	@Override
	public InputStream getMenuDefinitionFile(String fileName) throws DAVContentException {
		MetadataRepositoryService metadata = ServiceLocator.getMetadataRepositoryService();
		// contentLocation must end with "/" because nothing is put between it and the products
		// folder; for example "classpath:content/" gives
		// "classpath:content/<products>/<release>/Menus/caseMenu.xml".
		String location = contentLocation + metadata.getRootDavProductsFolder() + "/"
				+ metadata.getReleaseDavSubfolder() + "/" + MENUS_FOLDER + fileName;
		Resource resource = resourceLoader.getResource(location);
		// Checked first so that a missing file reports "No content at"; a file that exists but
		// cannot be opened reports "Cannot read" with the cause. The caller owns and closes the
		// returned stream.
		if (!resource.exists()) {
			throw new DAVContentException("No content at " + location);
		}
		try {
			return resource.getInputStream();
		} catch (IOException e) {
			throw new DAVContentException("Cannot read " + location, e);
		}
	}

	@Override
	public InputStream getDevelopmentMenuFile() throws DAVContentException {
		return getMenuDefinitionFile(DEVELOPMENT_MENU_FILE);
	}
}
