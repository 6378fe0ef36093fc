package com.ralnoro.siw.wkb.servlet.rest;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.services.webapp.ServicesFacade;
import com.ralnoro.solutions.casemgmt.service.ServiceLocator;
import com.ralnoro.solutions.cpb.runtime.CPBRuntimeService;
import com.ralnoro.solutions.cpb.services.CPBServiceLocator;
import com.ralnoro.svcs.security.authentication.client.AuthenticationClient;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The program as the start command runs it, on loopback: the web application and the Solr war in
 * one Jetty, the search config shipped with the web application (its data sources moved to a
 * loopback data server that serves what the tests put in {@link #DATA}).
 */
public final class ProgramServer {

	/**
	 * Keyed by the request path without its query string; a path with no entry gets a 404 with no
	 * body. Concurrent because the data server's handler threads read it while the tests fill it.
	 */
	public static final Map<String, byte[]> DATA = new ConcurrentHashMap<String, byte[]>();

	private static Server server;
	private static WebAppContext webApp;
	private static String dataUrl;
	private static String appUrl;

	private ProgramServer() {
	}

	/**
	 * Synchronized and returning once a server exists, so every test class in the JVM shares the
	 * one program started by the first call.
	 */
	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		// Port 0 lets the system choose a free port; backlog 0 takes the system default.
		HttpServer dataServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		dataServer.createContext("/", exchange -> {
			byte[] body = DATA.get(exchange.getRequestURI().getPath());
			// A length of -1 sends the 404 with no body at all.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
			exchange.close();
		});
		dataServer.start();
		dataUrl = "http://127.0.0.1:" + dataServer.getAddress().getPort();

		File work = Files.createTempDirectory("program-server").toFile();
		String config = IOUtils.toString(ProgramServer.class.getResourceAsStream("/search/search-config.xml"), StandardCharsets.UTF_8);
		File configFile = new File(work, "search-config.xml");
		FileUtils.writeStringToFile(configFile, config.replace("http://localhost:8080/SASEntCaseManagement/rest/search", dataUrl),
				StandardCharsets.UTF_8);

		int port;
		// The port is taken before Jetty exists because the Solr url in the system properties must
		// name it before the web application starts.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("search.config.xml", configFile.toURI().toString());
		System.setProperty("search.solr.url", "http://127.0.0.1:" + port + "/solr");
		System.setProperty("search.solr.data.dir", new File(work, "solr-data").getAbsolutePath());

		// The port freed above; Solr and the web application share this one connector, so
		// search.solr.url reaches Solr in this same Jetty.
		server = new Server(new InetSocketAddress("127.0.0.1", port));
		WebAppContext solr = new WebAppContext();
		solr.setContextPath("/solr");
		// Without the solr.war.dir property the war path begins with "null".
		solr.setWar(System.getProperty("solr.war.dir") + "/solr.war");
		webApp = new WebAppContext("src/main/webapp", "/SASEntCaseManagement");
		// Classes come from the test class path first, so the web application and the tests share
		// static state such as the service locators that restoreServiceLocators resets.
		webApp.setParentLoaderPriority(true);
		// JSPs (and the JSTL tags of the class path) as the container of the start command serves them
		webApp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/jstl-[^/]*\\.jar$");
		// Jasper is registered as a container initializer by hand, and the starter bean below runs
		// it when the context starts.
		webApp.setAttribute("org.eclipse.jetty.containerInitializers",
				java.util.Collections.singletonList(new org.eclipse.jetty.plus.annotation.ContainerInitializer(
						new org.eclipse.jetty.apache.jsp.JettyJasperInitializer(), null)));
		webApp.addBean(new org.eclipse.jetty.annotations.ServletContainerInitializersStarter(webApp), true);
		server.setHandler(new ContextHandlerCollection(solr, webApp));
		server.start();
		// Set last: until start() completes, appUrl and dataUrl are null, and any url built from
		// them begins with "null".
		appUrl = "http://127.0.0.1:" + port + "/SASEntCaseManagement";
	}

	/** The url of a path on the loopback data server. */
	public static String dataUrl(String path) {
		return dataUrl + path;
	}

	/** The url of a path in the web application. */
	public static String appUrl(String path) {
		return appUrl + path;
	}

	/** A bean of the web application's root Spring context. */
	public static Object bean(String name) {
		// Fails when start() has not run: there is no web application yet.
		return context().getBean(name);
	}

	/** The web application's root Spring context. */
	/**
	 * Points the static service locators back at a test's own context; starting the web
	 * application set them to the application's.
	 */
	public static void restoreServiceLocators(org.springframework.context.ApplicationContext testContext) {
		// A null context leaves the locators pointing at the application.
		if (testContext != null) {
			new ServiceLocator().setApplicationContext(testContext);
			ServicesFacade.setInformationService((InformationServiceInterface) testContext.getBean("informationService"));
			CPBServiceLocator.setCPBRuntimeService((CPBRuntimeService) testContext.getBean("cpbRuntimeService"));
		}
	}

	public static org.springframework.context.ApplicationContext context() {
		return WebApplicationContextUtils.getRequiredWebApplicationContext(webApp.getServletContext());
	}

	/** A browser session of a user signed in through the sign-in form; null signs in nobody. */
	public static Session signIn(String user, String password) throws Exception {
		// The session reuses this client's cookie store, so its requests go out with whatever
		// cookies the sign-in left.
		AuthenticationClient client = new AuthenticationClient(appUrl("/login"));
		if (user != null) {
			client.logon(user, password);
		}
		return new Session(HttpClients.custom().setDefaultCookieStore(client.getCookieStore()).build());
	}

	public static final class Session {

		private final CloseableHttpClient client;

		/**
		 * Overwritten by every request, so concurrent requests on one Session overwrite each
		 * other's results.
		 */
		public HttpResponse response;
		public String body;

		Session(CloseableHttpClient client) {
			this.client = client;
		}

		/** GETs a path of the index service; headers come as name, value pairs. */
		public JsonElement get(String path, String... headers) throws Exception {
			HttpGet get = new HttpGet(appUrl("/indexService/" + path));
			// Names and values alternate; an odd count throws ArrayIndexOutOfBoundsException on
			// the last name.
			for (int i = 0; i < headers.length; i += 2) {
				get.setHeader(headers[i], headers[i + 1]);
			}
			return execute(get);
		}

		/** POSTs JSON to a path of the index service. */
		public JsonElement post(String path, String json) throws Exception {
			HttpPost post = new HttpPost(appUrl("/indexService/" + path));
			post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
			return execute(post);
		}

		private JsonElement execute(HttpUriRequest request) throws Exception {
			response = client.execute(request);
			// The body is kept for every status so failures can be read; only a 200 is parsed,
			// anything else returns null.
			body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			return response.getStatusLine().getStatusCode() == 200 ? new JsonParser().parse(body) : null;
		}

		public int status() {
			return response.getStatusLine().getStatusCode();
		}

		/** The document counts by type of showindexinfo. */
		public long count(String documentTypeName) throws Exception {
			// Throws NullPointerException when showindexinfo does not answer 200 or when the type
			// has no count.
			return get("showindexinfo").getAsJsonObject().getAsJsonArray("objectList").get(1).getAsJsonObject().getAsJsonObject("document counts by type")
					.get(documentTypeName).getAsLong();
		}

		/** Waits up to 30 s until the count of the document type reaches the given one. */
		public long awaitCount(String documentTypeName, long expected) throws Exception {
			// Starting at -1 runs at least one round; an expected count of -1 returns at once.
			long count = -1;
			// 60 rounds of 500 ms is the 30 s limit. Each round forces a commit first so newly
			// indexed documents are counted. The last count is returned even when it never
			// matched, so callers must assert it.
			for (int i = 0; i < 60 && count != expected; i++) {
				Thread.sleep(500);
				get("forcecommit");
				count = count(documentTypeName);
			}
			return count;
		}
	}
}
