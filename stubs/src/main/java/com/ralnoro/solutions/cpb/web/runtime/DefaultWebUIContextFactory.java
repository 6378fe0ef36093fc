/* Stand-in for the screen framework: creates UI contexts for a request and keeps them in the session's WebResourceManager. */
package com.ralnoro.solutions.cpb.web.runtime;

import com.ralnoro.solutions.cpb.runtime.UIDefinitionParseException;
import com.ralnoro.solutions.cpb.runtime.UIDefinitionType;
import com.ralnoro.solutions.cpb.runtime.WebResourceManager;
import com.ralnoro.solutions.cpb.screendefs.UIDefinition;
import com.ralnoro.solutions.cpb.services.CPBServiceLocator;

import javax.servlet.http.HttpServletRequest;

public class DefaultWebUIContextFactory {
	private final HttpServletRequest request;

	private DefaultWebUIContextFactory(HttpServletRequest request) {
		this.request = request;
	}

	public static DefaultWebUIContextFactory getInstance(HttpServletRequest request) {
		return new DefaultWebUIContextFactory(request);
	}

	/** Uses the UI definition type registered under the definition's type. */
	public WebUIContext createUIContext(UIDefinition uiDefinition) throws UIDefinitionParseException {
		return createUIContext(uiDefinition, CPBServiceLocator.getCPBRuntimeService().getUIDefinitionType(uiDefinition.getType()));
	}

	/** The context gets its own copy of the definition, since grids keep state per context. */
	public WebUIContext createUIContext(UIDefinition uiDefinition, UIDefinitionType uiDefinitionType)
			throws UIDefinitionParseException {
		WebUIContext context = new WebUIContextImpl(uiDefinition.copy(), uiDefinitionType, request);
		WebResourceManager.getWebResourceManager(request.getSession()).registerResource(context.getUIContextId(), context);
		return context;
	}
}
