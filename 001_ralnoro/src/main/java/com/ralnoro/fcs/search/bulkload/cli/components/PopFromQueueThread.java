/*
 * Indexes a single queue file of JSON items and then files it away. The constructor stores the
 * configuration, creates an HTTP client and logs on through AuthenticationClient, registering it
 * with AuthenticationClientHolder. run() indexes only when the configured engine type is solr.
 * Indexing reads the file as a JSON array of maps, normalises fields using their companion
 * data-type keys, downloads accepted attachments and extracts their text and metadata with Tika,
 * then sends the items to searchBean.addUpdate. Only a SUCCESSFUL result moves the file to the
 * processed folder and deletes its lock. The HTTP connection manager is shut down when run ends.
 */
package com.ralnoro.fcs.search.bulkload.cli.components;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.ralnoro.fcs.search.SearchBean;
import com.ralnoro.fcs.search.bulkload.cli.gson.beans.fetch.NaturalDeserializer;
import com.ralnoro.fcs.search.bulkload.cli.gson.beans.searchconfig.AcceptedExtensionsBean;
import com.ralnoro.fcs.search.bulkload.cli.gson.beans.searchconfig.DocumentTypeBean;
import com.ralnoro.fcs.search.bulkload.cli.gson.beans.searchconfig.SearchConfigBean;
import com.ralnoro.svcs.security.authentication.client.AuthenticationClient;
import com.ralnoro.svcs.security.authentication.client.AuthenticationClientHolder;
import com.ralnoro.svcs.security.authentication.client.LogonFailureException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;
import org.apache.tika.Tika;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.BodyContentHandler;

/**
 * Indexes one queue file per run, with the state and the HTTP client of its own instance.
 */
public class PopFromQueueThread implements Runnable {

	private static final Logger		logger				= Logger.getLogger(PopFromQueueThread.class);

	/**
	 * Keyed by the Constants folder names; this class reads only the FOLDER_PROCESSED entry.
	 */
	private Map<String, File>		folders				= null;
	private AuthenticationClient		authenticationClient	= null;
	private HttpClient						httpClient					= null;
	private FilenameFilter				filenameFilter				= null;
	/**
	 * Supplies the search engine type that selects indexing and the accepted extensions of the
	 * "Attachments" document type.
	 */
	private SearchConfigBean			searchConfigBean				= null;
	private List<String>					searchConfigXmlFiles			= null;
	private File								searchQueueFile				= null;
	/**
	 * Base directory under which each attachment gets its own subdirectory.
	 */
	private String							searchAttachmentsTempDirectory	= null;
	private SearchBean					searchBean	= null;

	public PopFromQueueThread(SearchBean searchBean, SearchConfigBean searchConfigBean, Map<String, File> folders,
			List<String> searchConfigXmlFiles, File searchQueueFile, String searchAttachmentsTempDirectory,
			String logonUrl, String username, String password) {

		this.searchBean	= searchBean;
		
		this.searchConfigBean = searchConfigBean;
		this.folders = folders;
		this.searchConfigXmlFiles = searchConfigXmlFiles;
		this.searchQueueFile = searchQueueFile;
		this.httpClient = new DefaultHttpClient();
		this.searchAttachmentsTempDirectory = searchAttachmentsTempDirectory;

		try {
			// Logon happens while the object is built, so construction makes a network call. A
			// failed logon calls System.exit(1), which ends the whole JVM and not just this task.
			authenticationClient = new AuthenticationClient(logonUrl);
			authenticationClient.logon(username, password);
			AuthenticationClientHolder.set(authenticationClient);
		} catch (LogonFailureException e) {
			logger.fatal("Unable to logon user [" + username + "] with the provided password to site [" + logonUrl
					+ "].  Exiting.", e);
			System.exit(1);
		}
		// Accepts names ending in ".json" in any case, so "A.JSON" passes.
		filenameFilter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				String lowercaseName = name.toLowerCase();
				if (lowercaseName.endsWith(".json")) {
					return true;
				} else {
					return false;
				}
			}
		};
	}

	public void run() {

		try {
			File file = searchQueueFile;
			
			Status indexStatus = null;
			
			// Any engine type other than "solr" (in any case) leaves indexStatus null, and the
			// move step then does nothing: the file and its lock stay where they are.
			if ( searchConfigBean.search_engine.type.compareToIgnoreCase("solr") == 0 ) {
				indexStatus	= indexToSolr(file);
			}

			moveQFileAndClearLock(indexStatus, file);

			logger.info("{indexStatus='" + indexStatus + "' file='" + file + "'}");
		} catch (Exception e) {
			//rogue exception.  shutdown thread.
			logger.warn("Shutting down thread due to exception.", e);
		} finally {
			// Runs on success, on failure and on a thrown exception, releasing this instance's
			// connections.
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * A missing lock is only logged, and a failed delete is logged rather than thrown, so
	 * unlocking never stops the caller.
	 */
	private void unlock(File file) {
		if (file == null) {
			return;
		}
		try {
			File lockFile = new File(file.getAbsolutePath() + Constants.LOCK_EXTENSION);
			if (lockFile != null && lockFile.exists()) {
				FileUtils.forceDelete(lockFile);
			} else {
				logger.info("Unlock method called on a lock file [" + lockFile.getAbsolutePath()
						+ "] that does not exists.  File has already been processed.");
			}
		} catch (IOException e) {
			logger.error("Problem unlocking search queue file [" + file.getAbsolutePath() + "].", e);
		}

	}

	/**
	 * A null status does nothing. SUCCESSFUL moves the file, creating the target directory if
	 * needed, and its finally block removes the lock on every path, including the early returns.
	 * UNSUCCESSFUL leaves both the file and the lock in place.
	 */
	private void moveQFileAndClearLock(Status indexStatus, File file) {
		
		if ( indexStatus == null ) { return; }
		
		if (indexStatus.equals(Status.SUCCESSFUL)) {
			try {

				if ( file.exists() ) {
					
					// If a file with the same name is already in the processed folder, the queue
					// file is not moved, but the finally block still deletes its lock.
					if ( new File(folders.get(Constants.FOLDER_PROCESSED)  + "/" + file.getName()).exists() ) {
						return;
					}
					
					FileUtils.moveFileToDirectory(file, folders.get(Constants.FOLDER_PROCESSED), true);
				}
				else {
					logger.warn("Attempted to move non-existent file [" + file.getAbsolutePath() + "] to the processed folder.");
					return;					
				}

			} catch (IOException e) {
				logger.error("Problem moving file and clearing the lock.", e);
				return;
			} finally {
				unlock(file);
			}
		}
		else if (indexStatus.equals(Status.UNSUCCESSFUL)) {
			logger.info("need to handle unsuccessful case.");
			return;
		}
	}

	@SuppressWarnings("unchecked")
	private Status indexToSolr(File file) {
		
		Gson gson = new GsonBuilder().registerTypeAdapter(Object.class, new NaturalDeserializer()).create();
		JsonParser jsonParser = new JsonParser();
		JsonElement root = null;

		if (!file.exists()) {
			logger.info("Skipping since another thread handled this file.");
			return null;
		}

		try {
			root = jsonParser.parse(FileUtils.readFileToString(file, "UTF-8"));
		} catch (IOException e) {
			logger.error("Problem reading search queue file from disk.", e);
		}

		JsonArray jsonArray = null;
		LinkedList<Map<String, Object>> items = null;

		if (root.isJsonArray()) {

			jsonArray = root.getAsJsonArray();

			Type type = new TypeToken<LinkedList<HashMap<String, Object>>>() {
			}.getType();

			items = gson.fromJson(jsonArray, type);
			
			for ( Map<String, Object> map: items ) {
				for ( String key: map.keySet() ) {
					if ( key.endsWith( Constants.SUFFIX_FIELDBEANDATATYPE ) ) {
						
						String dataType	= (String) map.get(key);
						// The field key is the companion key minus the suffix, so
						// "price_feildBeanDataType" gives "price".
						String fKey		= key.replaceAll(Constants.SUFFIX_FIELDBEANDATATYPE,  "");

						if ( dataType.compareToIgnoreCase("long") == 0 && map.get(fKey) instanceof Integer ) {
							// A "long" field keeps any other value as it is: a Long beyond the int
							// range, or null.
							map.put(fKey, ((Integer) map.get(fKey)).intValue());
						}
						
						// An Integer 3 is stored back as the Double 3.0, so the field reaches
						// addUpdate as a double. An existing Double keeps its value.
						if ( dataType.compareToIgnoreCase("double") == 0 ) {
							
							Object existing = map.get(fKey);
							
							if ( existing instanceof Integer ) {
								int intValue = (Integer) existing;
								map.put(fKey, (double) intValue);
							}
							if ( existing instanceof Double ) {
								map.put(fKey, ((Double) map.get(fKey)).doubleValue());
							}
						}
						
						// A "null" type clears the field even when it holds a value.
						if ( dataType.compareToIgnoreCase("null") == 0 ) {
							map.put(fKey, null);
						}
						
						if ( dataType.compareToIgnoreCase("string") == 0  ) {
							
							if ( map.get(fKey) == null ) {
								continue;
							}
							
							if ( map.get(fKey) instanceof String ) {
								
								String value = (String) map.get(fKey);
								
								// Both markers are removed wherever they appear, not only at the
								// start. "_blu_object_list_a,b_blu_comma_c" becomes ["a", "b,c"].
								// A marker with nothing after it gives a list with one empty
								// string.
								if ( value.startsWith(Constants.ESCAPE_TYPE_OBJECT_ARRAY) || value.startsWith(Constants.ESCAPE_TYPE_OBJECT_LIST ) ) {
									
									value	= value.replace(Constants.ESCAPE_TYPE_OBJECT_ARRAY, "");
									value	= value.replace(Constants.ESCAPE_TYPE_OBJECT_LIST, "");
									
									List<String> strList	= new ArrayList<String>(Arrays.asList(value.split(",")));
									
									for( int index=0; index < strList.size(); index++ ) {
										
										String element	= strList.get(index);
										
										element			= element.replace(Constants.ESCAPE_COMMA, ",");
										element			= element.replace(Constants.ESCAPE_DQUOTE, "\"");
										
										// group lists keep their surrounding brackets; strip them
										if ( fKey.compareToIgnoreCase("groups") == 0 || fKey.compareToIgnoreCase("__groups") == 0 || fKey.compareToIgnoreCase("parent_groups") == 0 ) {
											// Only one leading "[" and one trailing "]" are
											// removed from each element, so "[a" becomes "a" and
											// "b]" becomes "b".
											element = element.replaceAll("^\\[", "");
											element = element.replaceAll("\\]$", "");
										}

										strList.set(index, element);
									}
									
									map.put(fKey, strList);
								}
								
							}
						}
					}
				}
			}
			
			if ( logger.isDebugEnabled() ) { logger.debug("items array=" + items); }
			if ( logger.isDebugEnabled() ) { logger.debug("items array size=" + items.size());	}

		} else {
			logger.warn("root is not JSON array [" + root + "].");
		}


		/*
		 * If any item is an attachment, call tika to parse the content.
		 */

		for (Map<String, Object> itemMap : items) {

			// An item that is not an attachment is passed over. An item with no entityType throws
			// here.
			if (((String) itemMap.get("entityType")).compareToIgnoreCase("attachment") == 0) {
				// The extension is lower-cased for matching, so "Report.PDF" gives "pdf".
				itemMap.put("attachment_filename", itemMap.get("attachmentName"));
				itemMap.put("attachment_extension", FilenameUtils.getExtension((String) itemMap.get("attachment_filename"))
						.toLowerCase());
			}
			else {
				continue;
			}

			if (itemMap.get("entityType") != null && ((String) itemMap.get("entityType")).compareToIgnoreCase("attachment") == 0) {

				if ( logger.isDebugEnabled() ) logger.debug("attachment_name=" + itemMap.get("attachment_filename"));
				if ( logger.isDebugEnabled() ) logger.debug("attachment_extension=" + itemMap.get("attachment_extension"));

				// Extensions are compared without regard to case. An attachment whose extension is
				// not accepted is still indexed, only without Tika fields.
				DocumentTypeBean documentTypeBean = searchConfigBean.getDocumentTypeBeanByDocumentTypeName("Attachments");

				boolean accepted = false;

				for (AcceptedExtensionsBean acceptedExtensionsBean : documentTypeBean.accepted_extensions) {
					if (acceptedExtensionsBean.accepted_extension.compareToIgnoreCase((String) itemMap.get("attachment_extension")) == 0) {
						accepted = true;
						break;
					}
				}

				if (accepted) {

					if ( logger.isDebugEnabled() ) logger.debug("Calling Tika [" + itemMap.get("attachmentName") + "].");

					String attachmentDir = null;
					try {
						// Each attachment gets its own temp directory named by its attachmentId,
						// and that directory is deleted once Tika has read it, or has failed.
						attachmentDir = searchAttachmentsTempDirectory + "/"
								+ ((Integer) itemMap.get("attachmentId")).intValue();

						File attachmentFile = new File(attachmentDir + "/" + itemMap.get("attachment_filename"));
						// Canonical paths are checked before the directory is created or anything
						// is downloaded, so a name such as "../x" is rejected. The exception is
						// caught below, and the item is indexed without extracted content.
						if (!isInsideDirectory(new File(attachmentDir), attachmentFile)) {
							throw new IOException("Attachment name [" + itemMap.get("attachment_filename")
									+ "] resolves outside of directory [" + attachmentDir + "].");
						}
						FileUtils.forceMkdir(new File(attachmentDir));
						BulkLoadUtility.streamContentToFile(authenticationClient, (String) itemMap.get("contentUrl"),
								attachmentFile, httpClient);

						// Tika keys overwrite any item keys with the same name.
						itemMap.putAll(extractTika(attachmentFile));

					} catch (Exception e) {
						logger.error("Problem parsing attachment with Tika.", e);
					} finally {
						if (attachmentDir != null) {
							FileUtils.deleteQuietly(new File(attachmentDir));
						}
					}
				}
			}
		}

		// An addUpdate that fails, or reports failures, gives UNSUCCESSFUL, so the file stays in the
		// queue.
		try {
			// If the file disappears before this point, addUpdate is skipped and SUCCESSFUL is
			// still returned.
			if (file.exists()) {

				// Only the first element of the addUpdate result is examined, and it is treated as
				// a map whose "failures" key signals rejection.
				Map<String, Object> result = (Map<String, Object>) searchBean.addUpdate(items).get(0);
				if (result.containsKey("failures")) {
					logger.error("Problem with searchBean.addUpdate(...): " + result.get("failures"));
					return Status.UNSUCCESSFUL;
				}

			}
		} catch (Exception e) {
			logger.error("Problem with searchBean.addUpdate(...)", e);
			return Status.UNSUCCESSFUL;
		}
		return Status.SUCCESSFUL;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. The separator is appended so that the base
	 * "/tmp/12" does not match "/tmp/123/x".
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String basePath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}

	/**
	 * Parses with an unlimited body buffer and returns metadata names mapped to their values, plus
	 * the body text under "content". Because metadata is copied only after parsing, a parse
	 * failure returns an empty map rather than throwing.
	 */
	private Map<String, Object> extractTika(File file) {

		Map<String, Object> itemMap = new HashMap<String, Object>();
		InputStream inputStream = null;

		try {

			inputStream = new FileInputStream(file);
			BodyContentHandler contenthandler = new BodyContentHandler(Integer.MAX_VALUE);
			Metadata metadata = new Metadata();
			AutoDetectParser parser = new AutoDetectParser();

			// The detected MIME type is passed to the parser as a content-type hint before
			// parsing.
			String mimetype = new Tika().detect(file);
			metadata.set(Metadata.CONTENT_TYPE, mimetype);

			ParseContext context = new ParseContext();

			parser.parse(inputStream, contenthandler, metadata, context);

			inputStream.close();

			for (String key : metadata.names()) {

				String label = key;
				// Two metadata names are renamed to item field names, Content-type to
				// attachment_content_type and Author to author; all other names are kept as they
				// are.
				if (key.compareToIgnoreCase("Content-type") == 0) {
					label = "attachment_content_type";
				}
				if (key.compareToIgnoreCase("Author") == 0) {
					label = "author";
				}
				itemMap.put(label, metadata.get(key));
			}

			itemMap.put("content", contenthandler.toString());

		} catch (Throwable e) {
			logger.warn("Issue with extracting fields from file [" + file.getAbsolutePath() + "]", e);
			IOUtils.closeQuietly(inputStream);
		}

		return itemMap;

	}

}
