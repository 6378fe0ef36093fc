package com.ralnoro.solutions.casemgmt.cpb.function;

import com.ralnoro.solutions.casemgmt.dao.DataLayerTestBase;
import com.ralnoro.solutions.cpb.expr.Expression;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.screendefs.xml.XMLUIDefinitionParser;
import com.ralnoro.solutions.cpb.web.runtime.DefaultWebUIContextFactory;
import com.ralnoro.solutions.cpb.web.runtime.WebUIContext;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.Before;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

/**
 * Evaluates expressions in a web UI context bound to a request, in the web application's Spring context, with
 * a signed-in user of the test's own group; the rows a test adds are rolled back. The start of that context
 * registers the functions (ECMRegistry.registerFunctions()).
 */
public abstract class SignedInFunctionTestBase extends DataLayerTestBase {
	protected WebUIContext context;

	@Before
	public void createContext() throws Exception {
		// Each test gets a request with a new session of its own.
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/SASEntCaseManagement/case.do");
		request.setSession(new MockHttpSession());
		String definition = "<ui-definition type='case'><screen id='main'/></ui-definition>";
		context = DefaultWebUIContextFactory.getInstance(request).createUIContext(
				XMLUIDefinitionParser.parse(new ByteArrayInputStream(definition.getBytes(StandardCharsets.UTF_8)), "test.xml"), null);
	}

	protected Object evaluate(String expression) throws EvaluationException {
		// The expression text is parsed again on every call.
		return new Expression(expression).evaluate(context);
	}

	/** Adds a row that grants a group the use of a type, category and subcategory (null levels: all). */
	protected void grant(String groupName, String entity, String type, String category, String subcategory) {
		// The values are positional, so the arguments must keep the column order: entity, type,
		// category, subcategory, group.
		jdbc.update("insert into casemgmt.TCS_X_USER_GROUP values (?, ?, ?, ?, ?)", entity, type, category, subcategory, groupName);
	}

	protected static Properties load(String resource) throws Exception {
		Properties properties = new Properties();
		// The resource must be on the test classpath. The stream is closed even when loading
		// fails.
		InputStream in = SignedInFunctionTestBase.class.getClassLoader().getResourceAsStream(resource);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		return properties;
	}
}
