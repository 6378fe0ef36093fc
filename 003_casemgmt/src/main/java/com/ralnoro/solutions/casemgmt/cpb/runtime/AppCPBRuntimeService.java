/*
 * Supplies the application's hooks for the CPB web screen runtime: it finds, creates and removes
 * UI contexts, builds navigation menus from XML definitions, and exposes configuration, services
 * and localized messages. UI contexts live in a session-scoped WebResourceManager keyed by id, and
 * getOrCreateUIContext tries the request binding first, then that session registry, then a fresh
 * context built from a definition file. Menus flow from an XML stream through parseMenuFile with
 * the shared variable registry into a MenuDefinitionNode, then into createMenu, which builds a
 * UIContext holding the request and context path and passes both to MenuFactory. Most remaining
 * methods delegate to ServiceLocator.
 */
package com.ralnoro.solutions.casemgmt.cpb.runtime;

import com.ralnoro.framework.commons.resolvers.LocaleResolverInterface;
import com.ralnoro.framework.commons.resolvers.PreferenceResolverInterface;
import com.ralnoro.fsd.shared.util.ChainedResourceBundle;
import com.ralnoro.fsd.shared.util.StringUtil;
import com.ralnoro.fsd.shared.xml.XmlParserException;
import com.ralnoro.services.session.SessionServiceInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.solutions.casemgmt.i18n.AppProperties;
import com.ralnoro.solutions.casemgmt.service.AppContentService;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.casemgmt.util.AppConstants;
import com.ralnoro.solutions.casemgmt.web.util.WebUtil;
import com.ralnoro.solutions.cpb.ObjectVariableDefinition;
import com.ralnoro.solutions.cpb.exception.UIDefinitionNotFoundException;
import com.ralnoro.solutions.cpb.expr.VariableRegistry;
import com.ralnoro.solutions.cpb.expr.VariableRegistryImpl;
import com.ralnoro.solutions.cpb.menu.Menu;
import com.ralnoro.solutions.cpb.menu.MenuFactory;
import com.ralnoro.solutions.cpb.menu.def.MenuDefinitionNode;
import com.ralnoro.solutions.cpb.runtime.AbstractCPBRuntimeService;
import com.ralnoro.solutions.cpb.runtime.EvaluationException;
import com.ralnoro.solutions.cpb.runtime.UIContext;
import com.ralnoro.solutions.cpb.runtime.UIContextImpl;
import com.ralnoro.solutions.cpb.runtime.UIDefinitionType;
import com.ralnoro.solutions.cpb.runtime.WebResourceManager;
import com.ralnoro.solutions.cpb.screendefs.UIDefinition;
import com.ralnoro.solutions.cpb.web.runtime.DefaultWebUIContextFactory;
import com.ralnoro.solutions.cpb.web.runtime.ScreenRenderer;
import com.ralnoro.solutions.cpb.web.runtime.WebCPBRuntimeService;
import com.ralnoro.solutions.cpb.web.runtime.WebUIContext;
import com.ralnoro.solutions.cpb.web.util.RequestUtil;
import com.ralnoro.svcs.config.client.UrlGeneratorInterface;
import com.ralnoro.svcs.dav.client.DAVContentException;
import com.ralnoro.svcs.directives.client.DirectiveServiceInterface;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Implementation of CPBRuntimeService for the application.
 */
public class AppCPBRuntimeService extends AbstractCPBRuntimeService implements WebCPBRuntimeService, AppConstants
{
	private static final Logger LOGGER = Logger.getLogger(AppCPBRuntimeService.class);
	
	private static final String DEV_MENU_ID = "developmentMenu";

	private static final String EMERGENCY_NAVIGATION_MENU_LOC = "/WEB-INF/DefaultMainNavigationMenu.xml";
	
	/**
	 * Static registry shared by every instance and passed to every menu parse in this class, so
	 * all menu files see the same declared variables.
	 */
	private static final VariableRegistry VARIABLE_REGISTRY = new VariableRegistryImpl();
	
	/**
	 * Declares exactly the two names that createMenuUIContext fills in, so menu expressions can
	 * refer to "request" and "contextPath".
	 */
	static
	{
		VARIABLE_REGISTRY.registerVariable(new ObjectVariableDefinition("request"));
		VARIABLE_REGISTRY.registerVariable(new ObjectVariableDefinition("contextPath"));
	}

	/**
	 * Returns true to indicate that the CPB should not render a JavaScript
	 * banner since the application will generate its own banner HTML
	 */
	public boolean isOverridingBanner()
	{
		return true;
	}
	
	public int getDefaultDataGridPageSize()
	{
		// Page size comes from WebUtil rather than from a value held here.
		return WebUtil.getPageSize();
	}
	
	@Override
	public WebUIContext getUIContext(String uiContextId, HttpServletRequest request)
	{
		// A null id returns null at once, before any session access.
		if (uiContextId == null)
		{
			return null;
		}
		
		// Passing false keeps a lookup from creating a new session; with no session there can be
		// no stored context, so null is returned.
		HttpSession session = request.getSession(false);
		if (session == null)
		{
			LOGGER.warn("No session found. Cannot retrieve UIContext.");
			return null;
		}
		
		// Uses the "if exists" variant so a read never creates a resource manager as a side
		// effect.
		WebResourceManager resourceManager = WebResourceManager.getWebResourceManagerIfExists(session);
		if (resourceManager == null)
		{
			LOGGER.warn("No WebResourceManager found. Cannot retrieve UIContext.");
			return null;
		}
		
		// The registry holds plain resources, so this cast throws ClassCastException if the id
		// names a resource of another type.
		WebUIContext webUIContext = (WebUIContext) resourceManager.getResource(uiContextId);
		// A stored context keeps the request it was last given; rebinding it here makes later
		// evaluation see the current request rather than a finished one.
		if (webUIContext != null)
		{
			// Update request
            webUIContext.setRequest(request);
		}
		return webUIContext;
	}
	
	/**
	 * Creates a UIContext from an internal or static XML file uses system-level configuration properties.
	 * @param fileName the name of the file to be read
	 * @param request the current request
	 * @return the new UIContext
	 * @throws Exception Any exception
	 */
	public WebUIContext createUIContextFromInternalUIDefinition(String fileName, HttpServletRequest request) throws Exception
	{
		// Internal definitions are resolved in the locale the browser sent with the request.
		UIDefinition uiDefinition = getInternalUIDefinition(fileName, request.getLocale());
		return createUIContext(uiDefinition, request);
	}
	
	/**
	 * Creates a UIContext from a dynamic XML file that uses system-level configuration properties.
	 * @param fileName the name of the file to be read
	 * @param request the current request
	 * @return the new UIContext
	 * @throws Exception Any exception
	 */
	@Override
	public WebUIContext createUIContext(String fileName, HttpServletRequest request) throws Exception
	{
		UIDefinition uiDefinition = getUIDefinition(fileName, request.getLocale());
		return createUIContext(uiDefinition, request);
	}
	
	/**
	 * Creates a UIContext from its associated UIDefinition instance.
	 * @param uiDefinition the UIDefinition instance
	 * @param request the current request
	 * @return the new UIContext
	 * @throws Exception Any exception
	 */
	public WebUIContext createUIContext(UIDefinition uiDefinition, HttpServletRequest request) throws Exception
	{
		// The factory is obtained per request, so the created context is tied to that request.
		return DefaultWebUIContextFactory.getInstance(request).createUIContext(uiDefinition);
	}
	
	/**
	 * Creates a UIContext from its associated UIDefinition instance, and UI Definition Type.
	 * @param uiDefinition the UIDefinition instance
	 * @param uiDefinitionType the UI Definition Type
	 * @param request the current request
	 * @return the new UIContext
	 * @throws Exception Any exception
	 */
	@Override
	public WebUIContext createUIContext(UIDefinition uiDefinition, UIDefinitionType uiDefinitionType, HttpServletRequest request) throws Exception
	{
		return DefaultWebUIContextFactory.getInstance(request).createUIContext(uiDefinition, uiDefinitionType);
	}

	/**
	 * Returns the UIContext bound to the request, creating one if none exists.
	 */
	public WebUIContext getOrCreateUIContext(String typeName, HttpServletRequest request) throws Exception
	{
		// Lookup order is request binding, then the session registry by the id in the request
		// attribute, then a new context from typeName as a definition file name.
		WebUIContext context = RequestUtil.getUIContextIfExists(request);
		if (context == null)
		{
			// Reads the id from a request attribute, whereas getUIContext(request) reads a request
			// parameter with the same name.
			context = getUIContext((String) request.getAttribute("cpb_uiContextID"), request);
			if (context == null)
			{
				context = createUIContext(typeName, request);
			}			
			// Binding whatever was found or created means a second call within the same request
			// returns it from the first lookup.
			RequestUtil.setUIContext(context, request);
		}
		return context;
	}

	public MenuDefinitionNode parseMenuFile(InputStream xmlInputStream, String requiredMenuId)
			throws XmlParserException
	{
		return parseMenuFile(xmlInputStream, VARIABLE_REGISTRY, requiredMenuId);
	}

	/**
	 *  Remove UIContext from session
	 */
	@Override
	public void removeUIContext(String uiContextId, HttpServletRequest request) 
	{
		// Unlike the lookup path, getSession() here creates a session if none exists before the id
		// is unregistered.
		WebResourceManager resourceManager = WebResourceManager.getWebResourceManager(request.getSession());
		resourceManager.unregisterResource(uiContextId);
	}
	
	public WebUIContext getUIContext(HttpServletRequest request)
	{
		String uiContextId = request.getParameter("cpb_uiContextID");
		return getUIContext(uiContextId, request);
	}
	
	public void clearUIContext(String typeName, boolean clearCache, HttpServletRequest request)
	{
		RequestUtil.clearUIContext(request);
	}
	
	public UIDefinition getInternalUIDefinition(String fileName, Locale locale) throws Exception
	{
		return ServiceLocator.getUIDefinitionService().getInternalUIDefinition(fileName, locale);
	}
	
	public UIDefinition getUIDefinition(String fileName, Locale locale) throws UIDefinitionNotFoundException, Exception
	{
		return ServiceLocator.getUIDefinitionService().getUIDefinition(fileName, locale);
	}
	
	public int getMaxLimitForCharacterFields()
	{
		// Integer.MAX_VALUE means character fields get no practical length limit.
		return Integer.MAX_VALUE;
	}
	
	public ResourceBundle getResourceBundle(Locale locale)
	{
		return AppProperties.getBundle(locale);
	}
	
	/**
	 * Creates a ScreenRenderer specifying the screenId and UIContext to be used. The
	 * screenId determines the type of UIBlock that will be created for use in the HTML
	 * rendering of the corresponding Screen instance. The HTML name attribute for the
	 * form tag is passed as well.
	 * @param screenId The screenId to use
	 * @param formName The name of the form being generated
	 * @param uiContext The UIContext containing the objects being rendered
	 * @param request Current HTTP request
	 * @return New ScreenRenderer instance
	 */
	public ScreenRenderer createScreenRenderer(String screenId, String formName, UIContext uiContext, HttpServletRequest request)
	{
		return new ScreenRenderer(screenId, formName, uiContext, request);
	}

	public boolean getSpellCheckerStatus()
	{
		// parseBoolean gives true only for "true" in any letter case; a missing property (null) or
		// any other text gives false.
		return Boolean.parseBoolean(ServiceLocator.getMetadataRepositoryService().getProperty("ecm.spellChecker.spellCheckOn"));
	}
	
	public String getSpellCheckerHost()
	{		
		return ServiceLocator.getMetadataRepositoryService().getProperty("ecm.spellChecker.host");
	}
	
	/**
	 * Returns 0 whenever the property is unusable, so callers must treat 0 as "not configured".
	 */
	public int getSpellCheckerPort()
	{
		boolean error = false;
		String portStr = ServiceLocator.getMetadataRepositoryService().getProperty("ecm.spellChecker.port");
		int port = 0;
		try
		{
			// isBlank treats null, "" and whitespace-only values as missing.
			if (StringUtils.isBlank(portStr))
			{
				error = true;
			}
			else
			{	
				// A value such as "80a", or one beyond int range, throws NumberFormatException and
				// leaves port at 0.
				port = Integer.parseInt(portStr);
			}
		}
		catch (NumberFormatException e)
		{
			error = true;
		}
		
		// Both failure paths log the raw value, e.g. "Value is null." when the property is absent.
		if (error)
		{
			StringBuilder msg = new StringBuilder("Spell Checker port not configured properly. Value is ");
			msg.append(portStr).append(".");
			LOGGER.warn(msg.toString());
		}
		return port;
	}
	
	public boolean isAutoTypeConversionEnabled()
	{
		return false;
	}

	public UserContextInterface getSecuredUser()
	{
		return ServiceLocator.getMetadataUser();
	}

	public SessionServiceInterface getJPSSessionService()
	{
		return ServiceLocator.getJPSSessionService();
	}

	public PreferenceResolverInterface getPreferenceResolver()
	{
		return ServiceLocator.getPreferenceResolver();
	}

	public LocaleResolverInterface getLocaleResolver()
	{
		return ServiceLocator.getLocaleResolver();
	}

	public String generateURL(String application, String path, String parameters)
	{
		return ServiceLocator.getUrlGenerator().generateExternalUrl(application, path, parameters);
	}

	public List<Locale> getRightToLeftSupportedLocales()
	{
		return ServiceLocator.getMetadataRepositoryService().getRightToLeftSupportedLocales();
	}

	public String getAppURL() {
		UrlGeneratorInterface urlGen = ServiceLocator.getUrlGenerator();
		// Appends a slash so paths can be concatenated directly onto the root URL.
		String url = urlGen.getRootExternalUrl( ServiceLocator.getMetadataRepositoryService().getApplicationName() ) + "/";
		return url;
	}

	public DirectiveServiceInterface getDirectiveService() {
		return ServiceLocator.getDirectiveService();
	}	

	public ResourceBundle getComponentDocumentationResourceBundle()
	{
		// The application bundle is added to the chain before the CPB framework bundle of the same
		// base name.
		return buildChainedResourceBundle(new String[]{"com.ralnoro.solutions.casemgmt.i18n.CPBComponentDocumentation", "com.ralnoro.solutions.cpb.i18n.CPBComponentDocumentation"});
	}

	public ResourceBundle getFunctionDocumentationResourceBundle()
	{
		return buildChainedResourceBundle(new String[]{"com.ralnoro.solutions.casemgmt.i18n.CPBFunctionDocumentation", "com.ralnoro.solutions.cpb.i18n.CPBFunctionDocumentation"});
	}

	private ChainedResourceBundle buildChainedResourceBundle(String[] bundleNames)
	{
		// create combined documentation bundle
		ChainedResourceBundle chain = new ChainedResourceBundle();
		// Uses the resolved user locale, not the request locale used by createMenu and the
		// UIContext creators.
		Locale locale = ServiceLocator.getLocaleResolver().getUserLocale();
		for (int i = 0; i < bundleNames.length; i++)
		{
			try
			{
				// Each bundle name is also passed as the chain entry's label.
				chain.addResourceBundle(ResourceBundle.getBundle(bundleNames[i], locale),bundleNames[i]);
			}
			catch (MissingResourceException ignore)
			{
				// missing bundles are skipped
			}
		}
		return chain;
	}
	
	private MenuDefinitionNode getMainNavigationMenuDefinition() throws DAVContentException, XmlParserException
	{
		AppContentService contentService = ServiceLocator.getAppContentService();
		// Requires the parsed file to contain a menu with the fixed id "mainNavigationMenu".
		return parseMenuFile(
				contentService.getMainNavigationMenuFile(),
				VARIABLE_REGISTRY,
				"mainNavigationMenu");
	}
	
	private MenuDefinitionNode getNavigationMenuDefinition(String menuID) throws DAVContentException, XmlParserException
	{
		AppContentService contentService = ServiceLocator.getAppContentService();
		// The file name is derived from the id, e.g. "caseMenu" reads "caseMenu.xml" and requires
		// a menu with id "caseMenu" inside it.
		return parseMenuFile(
				contentService.getMenuDefinitionFile(menuID + ".xml"),
				VARIABLE_REGISTRY,
				menuID);
	}

	@Override
	public Menu createMainNavigationMenu(HttpServletRequest request)
			throws DAVContentException, XmlParserException,
			EvaluationException
	{
		// No initial context values, so the menu context holds only the request and context path.
		return createMenu(getMainNavigationMenuDefinition(), "mainNavigationMenu", request, null);
	}

	@Override
	public Menu createNavigationMenu(String menuID, HttpServletRequest request) throws DAVContentException,
			XmlParserException, EvaluationException
	{
		return createNavigationMenu(menuID, request, null);
	}

	public Menu createNavigationMenu(String menuID, HttpServletRequest request, Map<String, Object> initialContextValues)
		throws DAVContentException, XmlParserException, EvaluationException
	{
		return createMenu(getNavigationMenuDefinition(menuID), menuID, request, initialContextValues);
	}
	
	private MenuDefinitionNode getDevelopmentMenuDefinition() throws DAVContentException, XmlParserException
	{
		AppContentService contentService = ServiceLocator.getAppContentService();
		return parseMenuFile(
				contentService.getDevelopmentMenuFile(),
				VARIABLE_REGISTRY,
				DEV_MENU_ID);
	}
	
	@Override
	public Menu createDevelopmentMenu(HttpServletRequest request) throws DAVContentException, 
		XmlParserException, EvaluationException 
	{
		return createMenu(getDevelopmentMenuDefinition(), DEV_MENU_ID, request, null);
	}
	
	private MenuDefinitionNode getEmergencyNavigationMenuDefinition(HttpServletRequest request) throws XmlParserException
	{
		// getSession() creates a session if none exists; only the servlet context is needed here.
		ServletContext context = request.getSession().getServletContext();
		// Reads a file packaged in the web application instead of going through the content
		// service, so this path works when that service fails; getResourceAsStream returns null if
		// the file is absent.
		InputStream in = context.getResourceAsStream(EMERGENCY_NAVIGATION_MENU_LOC);
		// Uses the same menu id as the main menu so the result can stand in for it.
		return parseMenuFile(in, VARIABLE_REGISTRY, "mainNavigationMenu");
	}
	
	public Menu createEmergencyNavigationMenu(HttpServletRequest request)
			throws XmlParserException, EvaluationException
	{
		return createMenu(getEmergencyNavigationMenuDefinition(request), "mainNavigationMenu", request, null);
	}
	
	public Menu createMenu(InputStream in, String menuID, HttpServletRequest request, 
			Map<String, Object> initialContextValues) 
		throws XmlParserException, EvaluationException
	{
		// Parses with the shared registry, then follows the same path as the definition-based
		// overload.
		MenuDefinitionNode menuDef = parseMenuFile(in, VARIABLE_REGISTRY, menuID);
		return createMenu(menuDef, menuID, request, initialContextValues);
	}

	public Menu createMenu(MenuDefinitionNode menuDefinition, String menuID, HttpServletRequest request,
						   Map<String, Object> initialContextValues) 
		throws XmlParserException, EvaluationException 
	{
		// A null definition yields a null menu rather than an exception.
		if (menuDefinition == null)
		{
			return null;	
		}
		// The request locale is used both for the expression context and for building the menu.
		Locale locale = request.getLocale();
		UIContext uiContext = createMenuUIContext(request, locale, initialContextValues);
		return MenuFactory.createMenu(menuDefinition, menuID, true, uiContext, locale);
	}
	
	private final static UIContext createMenuUIContext(HttpServletRequest request, Locale locale, Map<String, Object> initialContextValues)
	{
		// Builds a fresh context per menu, so values never leak from one menu build to another.
		UIContextImpl uiContext = new UIContextImpl(locale);
		if (initialContextValues != null)
		{
			// Caller-supplied values are copied in first.
			uiContext.putAll(initialContextValues);	
		}
		// The two registered variables are set last, after the caller's values.
		uiContext.setValue("request", request);
		uiContext.setValue("contextPath", request.getContextPath());
		return uiContext;
	}

	public String getMessage(String key, Locale locale) 
	{
		ResourceBundle bundle = getResourceBundle(locale);
		try
		{
			// Found messages are HTML-escaped; a missing key gives an unescaped marker, e.g.
			// "case.title" becomes "??? case.title ???".
			return StringUtil.escapeHTML(bundle.getString(key));
		}
		catch (MissingResourceException e)
		{
			return "??? " + key + " ???";
		}
	}
	
	public String getMessage(String key, Locale locale, Object... args)  
	{
		ResourceBundle bundle = getResourceBundle(locale);
		try
		{
			String message = bundle.getString(key);
			// Arguments are substituted before escaping, so argument text is escaped too;
			// MessageFormat rules apply to the pattern, so a literal single quote must be written
			// as two.
			return StringUtil.escapeHTML(MessageFormat.format(message, args));
		}
		catch (MissingResourceException e)
		{
			// Same missing-key marker as the single-argument overload; the arguments are not used.
			return "??? " + key + " ???";
		}
	}
}
