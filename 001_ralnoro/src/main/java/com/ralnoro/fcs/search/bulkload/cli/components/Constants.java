/*
 * Shared string constants for the bulk-load queue code: status words, queue folder names, the
 * lock-file suffix, index field names, service endpoints, configuration property keys and the
 * markers used to encode typed and list values in queued JSON. PopFromQueueThread reads the
 * folder, lock, suffix and escape constants.
 */
package com.ralnoro.fcs.search.bulkload.cli.components;

public class Constants {

	public static final String STATUS_SUCCESSFUL = "successful";
	public static final String STATUS_UNSUCCESSFUL = "unsuccessful";

	// fixed folder names
	public static final String FOLDER_SHAREDQUEUE = "search_bulkload_queue";

	public static final String FOLDER_REJECTED = "rejected_logs";
	public static final String FOLDER_UNPROCESSED = "unprocessed_files";
	/**
	 * Also serves as the key into the folders map that PopFromQueueThread uses to find the
	 * directory where indexed queue files are moved.
	 */
	public static final String FOLDER_PROCESSED = "processed_files";

	public static final String FOLDER_ACCEPTED = "accepted_logs";

	/**
	 * Appended to a queue file's absolute path to name its lock file, so /q/a.json is locked by
	 * /q/a.json.lock.
	 */
	public static final String LOCK_EXTENSION = ".lock";

	public static final String INDEX_SECURITY_FIELD_NAME = "__groups";
	public static final String INDEX_ID_FIELD_NAME = "__id";
	public static final String INDEX_TYPE_FIELD_NAME = "__type";

	public static final String SEARCH_INDEX_SERVICE_CONFIG_ENDPOINT = "config.json?";
	public static final String SEARCH_INDEX_SERVICE_CONFIG_XML_FILES_ENDPOINT = "configxml.json?";

	// configuration variables
	public static final String PROPERTY_LOG4J_CONFIGURATION = "log4j.configuration";
	public static final String PROPERTY_LOGON_URL = "search.logon.url";
	public static final String PROPERTY_USERNAME = "search.logon.username";
	public static final String PROPERTY_PASSWORD = "search.logon.password";
	public static final String PROPERTY_SEARCH_INDEX_SERVICE_URL = "search.index.service.url";
	public static final String PROPERTY_SEARCH_ATTACHMENTS_TEMP_DIRECTORY = "search.attachments.temp.directory";
	public static final String PROPERTY_Q_DIRECTORY = "search.q.directory";
	public static final String PROPERTY_CORES = "search.q.processing.cores";
	public static final String PROPERTY_ACTION_CLEAR_Q_FOLDERS = "search.action.clean.q.directory";
	public static final String PROPERTY_ACTION_PUSH_TO_Q = "search.action.push.to.q";
	public static final String PROPERTY_ACTION_POP_FROM_Q = "search.action.pop.from.q";
	public static final String PROPERTY_SELECTED_DOCUMENT_TYPES = "search.selected.document.types";
	public static final String KEY_WATCHQUEUE = "search.q.watch";

	/**
	 * A JSON item key ending in this suffix holds the data type of the field named by the key
	 * without it. For example, "price_feildBeanDataType" with the value "double" applies to
	 * "price". Matching uses endsWith, so the spelling must match exactly.
	 */
	public static final String SUFFIX_FIELDBEANDATATYPE = "_feildBeanDataType";

	/**
	 * Stand in for a comma and a double quote inside list elements, so that splitting the joined
	 * string on "," does not cut an element apart.
	 */
	public static final String ESCAPE_COMMA = "_blu_comma_";
	public static final String ESCAPE_DQUOTE = "_blu_dquote_";
	/**
	 * Prefixes marking a string field as a comma-joined list that is to be rebuilt into a List.
	 */
	public static final String ESCAPE_TYPE_OBJECT_ARRAY = "_blu_object_array_";
	public static final String ESCAPE_TYPE_OBJECT_LIST = "_blu_object_list_";

}
