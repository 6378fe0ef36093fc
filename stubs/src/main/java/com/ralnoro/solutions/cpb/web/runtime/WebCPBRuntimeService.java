/* Stand-in for the screen framework: the runtime service of a web application: UI contexts kept in the session, and menus. */
package com.ralnoro.solutions.cpb.web.runtime;

import com.ralnoro.solutions.cpb.menu.Menu;
import com.ralnoro.solutions.cpb.runtime.CPBRuntimeService;
import com.ralnoro.solutions.cpb.runtime.UIDefinitionType;
import com.ralnoro.solutions.cpb.screendefs.UIDefinition;

import javax.servlet.http.HttpServletRequest;

public interface WebCPBRuntimeService extends CPBRuntimeService {
	/** The context stored under the id in the request's session, or null. */
	WebUIContext getUIContext(String uiContextId, HttpServletRequest request);

	WebUIContext createUIContext(String fileName, HttpServletRequest request) throws Exception;

	WebUIContext createUIContext(UIDefinition uiDefinition, UIDefinitionType uiDefinitionType, HttpServletRequest request)
			throws Exception;

	void removeUIContext(String uiContextId, HttpServletRequest request);

	Menu createMainNavigationMenu(HttpServletRequest request) throws Exception;

	Menu createNavigationMenu(String menuID, HttpServletRequest request) throws Exception;

	Menu createDevelopmentMenu(HttpServletRequest request) throws Exception;
}
