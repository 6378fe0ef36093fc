/* Stand-in for the screen framework: a UI definition read from its XML file, with its screens by id. */
package com.ralnoro.solutions.cpb.screendefs;

import com.ralnoro.solutions.cpb.runtime.UIDefinitionParseException;
import com.ralnoro.solutions.cpb.screendefs.xml.XMLUIDefinitionParser;

import java.io.ByteArrayInputStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class UIDefinition {
	private final String type;
	private final String fileName;
	private final byte[] source;
	private final Map<String, Screen> screens = new LinkedHashMap<String, Screen>();

	public UIDefinition(String type, String fileName, byte[] source) {
		this.type = type;
		this.fileName = fileName;
		this.source = source;
	}

	/** The key of the UI definition type registered with the runtime service. */
	public String getType() {
		return type;
	}

	public String getFileName() {
		return fileName;
	}

	public void addScreen(Screen screen) {
		screens.put(screen.getID(), screen);
	}

	public Screen getScreenByID(String screenId) {
		return screenId == null ? null : screens.get(screenId);
	}

	public Collection<Screen> getScreens() {
		return screens.values();
	}

	/** A fresh copy read from the same XML, since grids keep per-context state (data stores, actions). */
	public UIDefinition copy() throws UIDefinitionParseException {
		return XMLUIDefinitionParser.parse(new ByteArrayInputStream(source), fileName);
	}
}
