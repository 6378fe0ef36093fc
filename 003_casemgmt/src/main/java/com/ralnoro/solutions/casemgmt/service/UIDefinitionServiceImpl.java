package com.ralnoro.solutions.casemgmt.service;

import com.ralnoro.solutions.cpb.exception.UIDefinitionNotFoundException;
import com.ralnoro.solutions.cpb.runtime.UIDefinitionParseException;
import com.ralnoro.solutions.cpb.screendefs.UIDefinition;
import com.ralnoro.solutions.cpb.screendefs.xml.XMLUIDefinitionParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/**
 * Parses UI definition files with the screen framework's XML parser. The application's content
 * keeps them in
 * <code>&lt;content location&gt;&lt;Root.Dav.Products.Folder&gt;/&lt;Release.Dav.Subfolder&gt;/UIDefinitions/</code>;
 * the internal ones are in a folder of the application. Each call reads the file again, so a
 * changed file is used from the next page on. The definitions are the same in every locale.
 */
public class UIDefinitionServiceImpl implements UIDefinitionService, ResourceLoaderAware {

	private static final Logger logger = Logger.getLogger(UIDefinitionServiceImpl.class);

	/** Folder of the UI definitions in the release folder of the content. */
	public static final String UI_DEFINITIONS_FOLDER = "UIDefinitions/";

	private final String contentLocation;

	private final String internalLocation;

	private ResourceLoader resourceLoader;

	/**
	 * @param contentLocation Spring resource location of the content root, ending with "/"
	 * @param internalLocation Spring resource location of the internal definitions, ending with "/"
	 */
	public UIDefinitionServiceImpl(String contentLocation, String internalLocation) {
		this.contentLocation = contentLocation;
		this.internalLocation = internalLocation;
	}

	@Override
	public void setResourceLoader(ResourceLoader resourceLoader) {
		this.resourceLoader = resourceLoader;
	}

	@Override
	public UIDefinition getUIDefinition(String fileName, Locale locale)
			throws UIDefinitionNotFoundException, UIDefinitionParseException {
		MetadataRepositoryService metadata = ServiceLocator.getMetadataRepositoryService();
		// The folder is built anew on each call from the repository's settings. Example: products
		// folder "P" and release subfolder "R" give <contentLocation>P/R/UIDefinitions/<fileName>.
		// The locale is not used.
		return parse(contentLocation + metadata.getRootDavProductsFolder() + "/" + metadata.getReleaseDavSubfolder() + "/"
				+ UI_DEFINITIONS_FOLDER, fileName);
	}

	@Override
	public UIDefinition getInternalUIDefinition(String fileName, Locale locale)
			throws UIDefinitionNotFoundException, UIDefinitionParseException {
		return parse(internalLocation, fileName);
	}

	private UIDefinition parse(String folder, String fileName)
			throws UIDefinitionNotFoundException, UIDefinitionParseException {
		// Spring sets resourceLoader through ResourceLoaderAware after construction. A call before
		// that throws NullPointerException here.
		Resource resource = resourceLoader.getResource(folder + fileName);
		// Existence is checked first, so a missing file gives UIDefinitionNotFoundException rather
		// than a read error.
		if (!resource.exists()) {
			throw new UIDefinitionNotFoundException(fileName);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Reading UI definition " + resource);
		}
		try {
			InputStream in = resource.getInputStream();
			// The inner finally closes the stream whether parsing returns or throws.
			try {
				return XMLUIDefinitionParser.parse(in, fileName);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// Failures to open, read or close all arrive as IOException. They are reported as
			// UIDefinitionParseException, so callers only see the two declared exceptions.
			throw new UIDefinitionParseException("Cannot read UI definition " + fileName + ": " + e.getMessage(), e);
		}
	}
}
