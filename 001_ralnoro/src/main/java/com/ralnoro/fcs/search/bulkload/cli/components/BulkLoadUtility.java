package com.ralnoro.fcs.search.bulkload.cli.components;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralnoro.fcs.search.ECMSearchConfig;
import com.ralnoro.fcs.search.SearchBean;
import com.ralnoro.fcs.search.bulkload.cli.gson.beans.searchconfig.DocumentTypeBean;
import com.ralnoro.fcs.search.bulkload.cli.gson.beans.searchconfig.SearchConfigBean;
import com.ralnoro.svcs.security.authentication.client.AuthenticationClient;
import com.ralnoro.svcs.security.authentication.client.LogonFailureException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * The bulk-load command line tool. It reads the search config from the index
 * service, pushes the items of the selected document types from their data
 * sources into the queue folder, and pops the queue files into the index.
 * <p>
 * Usage: java ... BulkLoadUtility [file.properties]; the keys are the PROPERTY_
 * constants of {@link Constants}, and system properties of the same names win.
 */
public class BulkLoadUtility {

	private static final Logger logger = Logger.getLogger(BulkLoadUtility.class);

	/** how long the pop loop waits before looking at the queue again */
	private static final long QUEUE_POLL_MILLIS = 500;

	public static void main(String[] args) throws Exception {

		Properties properties = new Properties();
		// The properties file is optional.
		if (args.length > 0) {
			InputStream in = new FileInputStream(args[0]);
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		}
		// System properties are added after the file, so they override it.
		properties.putAll(System.getProperties());

		if (properties.getProperty(Constants.PROPERTY_LOG4J_CONFIGURATION) != null) {
			PropertyConfigurator.configure(properties.getProperty(Constants.PROPERTY_LOG4J_CONFIGURATION));
		}

		String logonUrl = properties.getProperty(Constants.PROPERTY_LOGON_URL);
		String username = properties.getProperty(Constants.PROPERTY_USERNAME);
		String password = properties.getProperty(Constants.PROPERTY_PASSWORD);
		String indexServiceUrl = properties.getProperty(Constants.PROPERTY_SEARCH_INDEX_SERVICE_URL).replaceAll("/*$", "/");

		AuthenticationClient authenticationClient = new AuthenticationClient(logonUrl);
		try {
			authenticationClient.logon(username, password);
		} catch (LogonFailureException e) {
			logger.fatal("Unable to logon user [" + username + "] with the provided password to site [" + logonUrl + "].  Exiting.", e);
			// A failed logon ends the program with status 1 before any work is done.
			System.exit(1);
		}
		HttpClient httpClient = new DefaultHttpClient();

		// the search config, as the index service has it
		SearchConfigBean searchConfigBean = new Gson().fromJson(
				getJsonObject(getContent(authenticationClient, indexServiceUrl + Constants.SEARCH_INDEX_SERVICE_CONFIG_ENDPOINT, httpClient)),
				SearchConfigBean.class);
		JsonObject configXmlFilesObject = getJsonObject(
				getContent(authenticationClient, indexServiceUrl + Constants.SEARCH_INDEX_SERVICE_CONFIG_XML_FILES_ENDPOINT, httpClient));
		List<String> searchConfigXmlFiles = new ArrayList<String>();
		// Files are taken as file_0, file_1, … up to the first missing index, so file_0 and file_2
		// give only file_0.
		for (int i = 0; configXmlFilesObject.has("file_" + i); i++) {
			searchConfigXmlFiles.add(configXmlFilesObject.get("file_" + i).getAsString());
		}

		// the queue folders
		File sharedQueue = new File(properties.getProperty(Constants.PROPERTY_Q_DIRECTORY), Constants.FOLDER_SHAREDQUEUE);
		Map<String, File> folders = new LinkedHashMap<String, File>();
		for (String name : Arrays.asList(Constants.FOLDER_UNPROCESSED, Constants.FOLDER_PROCESSED, Constants.FOLDER_REJECTED,
				Constants.FOLDER_ACCEPTED)) {
			File folder = new File(sharedQueue, name);
			// forceMkdir also creates missing parents. The clear action empties each folder, lock
			// files included, so every queue file can be claimed again.
			FileUtils.forceMkdir(folder);
			if (isTrue(properties, Constants.PROPERTY_ACTION_CLEAR_Q_FOLDERS)) {
				FileUtils.cleanDirectory(folder);
			}
			folders.put(name, folder);
		}

		// the selected document types, all of them by default
		List<String> selectedDocumentTypes = new ArrayList<String>();
		// Names are comma separated and blanks are skipped. One unknown name aborts before any
		// work starts; none selects every document type.
		String selected = properties.getProperty(Constants.PROPERTY_SELECTED_DOCUMENT_TYPES, "");
		for (String name : selected.split(",")) {
			if (name.trim().length() == 0) {
				continue;
			}
			if (searchConfigBean.getDocumentTypeBeanByDocumentTypeName(name.trim()) == null) {
				throw new IllegalArgumentException("There is no document type named [" + name.trim() + "] in the search config.");
			}
			selectedDocumentTypes.add(name.trim());
		}
		if (selectedDocumentTypes.isEmpty()) {
			for (DocumentTypeBean documentTypeBean : searchConfigBean.document_types) {
				selectedDocumentTypes.add(documentTypeBean.document_type_name);
			}
		}

		Thread pushThread = null;
		if (isTrue(properties, Constants.PROPERTY_ACTION_PUSH_TO_Q)) {
			pushThread = new Thread(new PushToQueueThread(selectedDocumentTypes, searchConfigBean, folders, logonUrl, username, password),
					"push-to-queue");
			pushThread.start();
		}

		if (isTrue(properties, Constants.PROPERTY_ACTION_POP_FROM_Q)) {
			// With null services, attachment indexers are replaced by GenericIndexer, since the
			// items already carry the extracted content.
			SearchBean searchBean = new SearchBean(new ECMSearchConfig(searchConfigBean.search_engine.type,
					searchConfigBean.search_engine.url, searchConfigBean.search_engine.collection,
					searchConfigBean.search_engine.httpProtocol, searchConfigXmlFiles), null, null);
			popFromQueue(searchBean, searchConfigBean, folders, searchConfigXmlFiles, pushThread, properties);
			// One commit follows all popping.
			searchBean.forceCommit();
		} else if (pushThread != null) {
			// Without popping, main still waits for the push to end.
			pushThread.join();
		}
		logger.info("Bulk load finished.");
	}

	/**
	 * Pops the queue files, each claimed by its lock file, on a pool of workers. It stops when
	 * SHUTDOWN is typed, or when the push thread is done and no queue file is left to claim.
	 */
	private static void popFromQueue(SearchBean searchBean, SearchConfigBean searchConfigBean, Map<String, File> folders,
			List<String> searchConfigXmlFiles, Thread pushThread, Properties properties) throws Exception {

		// Defaults to one worker. A non-numeric value throws NumberFormatException.
		final int cores = Integer.parseInt(properties.getProperty(Constants.PROPERTY_CORES, "1"));
		final String attachmentsTempDirectory = properties.getProperty(Constants.PROPERTY_SEARCH_ATTACHMENTS_TEMP_DIRECTORY,
				System.getProperty("java.io.tmpdir"));

		System.setProperty(Constants.KEY_WATCHQUEUE, "true");
		ShutdownPromptThread shutdownPromptThread = new ShutdownPromptThread();
		// Daemon, so waiting for input doesn't keep the JVM alive.
		shutdownPromptThread.setDaemon(true);
		shutdownPromptThread.start();

		ExecutorService workers = Executors.newFixedThreadPool(cores);
		List<Future<?>> running = new ArrayList<Future<?>>();
		while ("true".equalsIgnoreCase(System.getProperty(Constants.KEY_WATCHQUEUE))) {
			// Sampled before listing. A file the push thread writes just before it ends is then
			// still seen in the next round.
			boolean pushing = pushThread != null && pushThread.isAlive();
			File[] queueFiles = folders.get(Constants.FOLDER_UNPROCESSED).listFiles();
			// Files are claimed in path order.
			Arrays.sort(queueFiles);
			int claimed = 0;
			for (File queueFile : queueFiles) {
				// Only .json files, in any case, are claimed; this also skips the lock files.
				if (!queueFile.getName().toLowerCase().endsWith(".json")) {
					continue;
				}
				// creating the lock file claims the queue file, for this process alone
				if (!new File(queueFile.getAbsolutePath() + Constants.LOCK_EXTENSION).createNewFile()) {
					// A file with a leftover lock is never claimed again unless the folders are
					// cleared.
					continue;
				}
				claimed++;
				running.add(workers.submit(new PopFromQueueThread(searchBean, searchConfigBean, folders, searchConfigXmlFiles,
						queueFile, attachmentsTempDirectory, properties.getProperty(Constants.PROPERTY_LOGON_URL),
						properties.getProperty(Constants.PROPERTY_USERNAME), properties.getProperty(Constants.PROPERTY_PASSWORD))));
			}
			// Backwards, so removing an entry doesn't shift the ones not yet visited.
			for (int i = running.size() - 1; i >= 0; i--) {
				if (running.get(i).isDone()) {
					running.remove(i);
				}
			}
			// The loop stops only when the push is done, nothing was claimed this round and no
			// worker is running.
			if (!pushing && claimed == 0 && running.isEmpty()) {
				break;
			}
			Thread.sleep(QUEUE_POLL_MILLIS);
		}
		workers.shutdown();
		// It waits at most an hour, and the result is not checked.
		workers.awaitTermination(1, TimeUnit.HOURS);
	}

	private static boolean isTrue(Properties properties, String key) {
		// Only "true", in any case and ignoring surrounding spaces, turns an action on.
		return Boolean.parseBoolean(properties.getProperty(key, "false").trim());
	}

	/**
	 * Gets the content at the url in the session of the logged-on user.
	 * 
	 * @throws IllegalStateException if the url doesn't answer 200
	 */
	public static String getContent(AuthenticationClient authenticationClient, String url, HttpClient httpClient) {
		try {
			HttpResponse response = execute(authenticationClient, url, httpClient);
			// The body is read before the status check, so the entity is consumed on the error
			// path too.
			String content = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new IllegalStateException("GET [" + url + "] answered " + response.getStatusLine());
			}
			return content;
		} catch (IOException e) {
			throw new IllegalStateException("GET [" + url + "] failed.", e);
		}
	}

	/**
	 * Content that is not a json object makes getAsJsonObject throw.
	 */
	public static JsonObject getJsonObject(String content) {
		return new JsonParser().parse(content).getAsJsonObject();
	}

	/**
	 * Writes the content at the url, fetched in the session of the logged-on user, to the file.
	 */
	public static void streamContentToFile(AuthenticationClient authenticationClient, String url, File file, HttpClient httpClient)
			throws IOException {
		// the queue workers share one client, which serves one request at a time
		synchronized (httpClient) {
			HttpResponse response = execute(authenticationClient, url, httpClient);
			if (response.getStatusLine().getStatusCode() != 200) {
				// Consumed so the connection is released before the exception.
				EntityUtils.consume(response.getEntity());
				throw new IOException("GET [" + url + "] answered " + response.getStatusLine());
			}
			InputStream in = response.getEntity().getContent();
			OutputStream out = new FileOutputStream(file);
			try {
				IOUtils.copy(in, out);
			} finally {
				out.close();
				in.close();
			}
		}
	}

	private static HttpResponse execute(AuthenticationClient authenticationClient, String url, HttpClient httpClient) throws IOException {
		// Each request gets a new context carrying the logged-on cookie store, so the shared
		// client sends that session.
		HttpClientContext context = HttpClientContext.create();
		context.setCookieStore(authenticationClient.getCookieStore());
		return httpClient.execute(new HttpGet(url), context);
	}
}
