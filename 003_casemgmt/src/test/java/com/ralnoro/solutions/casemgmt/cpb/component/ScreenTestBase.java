package com.ralnoro.solutions.casemgmt.cpb.component;

import static org.junit.Assert.assertNull;

import com.ralnoro.solutions.casemgmt.dao.DataLayerTestBase;
import com.ralnoro.solutions.cpb.runtime.UIDefinitionType;
import com.ralnoro.solutions.cpb.runtime.component.ScreenComponentRegistry;
import com.ralnoro.solutions.cpb.screendefs.DataGrid;
import com.ralnoro.solutions.cpb.screendefs.xml.XMLUIDefinitionParser;
import com.ralnoro.solutions.cpb.web.runtime.DataGridRenderContextImpl;
import com.ralnoro.solutions.cpb.web.runtime.DefaultWebUIContextFactory;
import com.ralnoro.solutions.cpb.web.runtime.WebUIContext;
import com.ralnoro.solutions.cpb.web.runtime.component.WebGridComponent;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.apache.struts.action.ActionMessages;
import org.junit.Before;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;

/**
 * A page of a screen of the framework, in a request of the web application's Spring context, with
 * the screen components its start registers (ECMRegistry): with the licence stand-in refusing, only
 * those that the financial-item, e-file and report types allow.
 */
public abstract class ScreenTestBase extends DataLayerTestBase {

	/**
	 * The test's Spring context, also given to the mock servlet context below as the root web
	 * application context.
	 */
	@Autowired
	private ApplicationContext applicationContext;

	protected MockHttpServletRequest request;
	protected MockHttpServletResponse response;
	protected MockPageContext pageContext;

	/**
	 * A new request, session, response and page for each test, so no rendered output carries over
	 * to the next test.
	 */
	@Before
	public void createPage() {
		MockServletContext servletContext = new MockServletContext();
		// the framework finds the column renderer factories among the beans of the root context
		servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, applicationContext);
		request = new MockHttpServletRequest(servletContext, "GET", "/casemgmt/Case.do");
		request.setSession(new MockHttpSession(servletContext));
		response = new MockHttpServletResponse();
		pageContext = new MockPageContext(servletContext, request, response);
	}

	/** A context of a UI definition with the one screen "main", for the saved entity of the key. */
	protected WebUIContext createContext(String screen, UIDefinitionType type, String primaryEntity, String keyField, long key)
			throws Exception {
		// The type is the lower-cased entity name, e.g. "CASE" gives type='case'; the screen id
		// "main" is the one render looks up.
		String xml = "<ui-definition type='" + primaryEntity.toLowerCase() + "'><screen id='main'>" + screen + "</screen></ui-definition>";
		WebUIContext context = DefaultWebUIContextFactory.getInstance(request).createUIContext(
				XMLUIDefinitionParser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "test.xml"), type);
		context.initialize("main", false, new ActionMessages());
		context.setValue("PRIMARY_ENTITY_NAME", primaryEntity);
		// The key is stored as a long under the given field, e.g. CASE.CASE_RK.
		context.setValue(keyField, key);
		return context;
	}

	/** Draws the grid by a call to its component, which the licence keeps out of the registry. */
	protected String render(WebGridComponent component, WebUIContext context, String gridName) throws Exception {
		DataGrid grid = context.getUIDefinition().getScreenByID("main").getDataGrid(gridName);
		// Fails first if a licence change lets the component into the registry, since the test
		// would then no longer draw it only by this call.
		assertNull("the licence keeps it out", ScreenComponentRegistry.getComponent(component.getName()));
		component.render(new DataGridRenderContextImpl(pageContext, context, grid, false));
		// All content written to the response so far, including earlier renders in the same test.
		return response.getContentAsString();
	}
}
