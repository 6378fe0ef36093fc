/*
 * Names configuration properties, each constant carrying a fixed dotted key string that getKey
 * returns unchanged for lookups.
 */
package com.ralnoro.solutions.casemgmt.util;

public enum MetadataProperty {

	DB_SCHEMA("DB.Schema"),

	REASSIGN_CASE_USERS("Reassign.Case.User.Group.Or.Role"),

	ROOT_DAV_PRODUCTS_FOLDER("Root.Dav.Products.Folder"),

	RELEASE_DAV_SUBFOLDER("Release.Dav.Subfolder"),

	TABLE_RECORDS_PER_PAGE("Table.Records.Per.Page"),

	FINANCIAL_ITEM_MIGRATION("ECM.Policy.FinancialItemMigration"),

	CASE_AUTO_SEARCH("ECM.Policy.SearchCasesAutomatically"),

	INCIDENT_AUTO_SEARCH("ECM.Policy.SearchIncidentsAutomatically"),

	/**
	 * The party constants use "Subject" in their key text, so the key does not follow the constant
	 * name; lookups must go through getKey rather than name().
	 */
	PARTY_AUTO_SEARCH("ECM.Policy.SearchSubjectsAutomatically"),

	REPORT_AUTO_SEARCH("ECM.Policy.SearchReportsAutomatically"),

	EFILE_AUTO_SEARCH("ECM.Policy.SearchEFilesAutomatically"),

	EXPAND_CASE_SEARCH_CRITERIA("ECM.Policy.ExpandCaseSearchCriteria"),

	EXPAND_INCIDENT_SEARCH_CRITERIA("ECM.Policy.ExpandIncidentSearchCriteria"),

	EXPAND_PARTY_SEARCH_CRITERIA("ECM.Policy.ExpandSubjectSearchCriteria"),

	EXPAND_REPORT_SEARCH_CRITERIA("ECM.Policy.ExpandReportSearchCriteria"),

	EXPAND_EFILE_SEARCH_CRITERIA("ECM.Policy.ExpandEFileSearchCriteria"),

	RELEASE_LOCKS_ONLOGOUT("ECM.Policy.AutoUnlockOnLogout"),

	RELEASE_LOCKS_STRATEGY("ECM.Policy.AutoUnlockStrategy"),

	WORKFLOW_SLEEP_TIME_MILLIS("WF.Sleep.Time.Millis"),

	XFRAME_OPTION("ECM.XFrame.Option"),

	SNA_VIEWER("ECM.Policy.SNA.viewer"),

	ECM_SERVER_TIER_APP_NAME("ECM.ServerTier.App.Name"),

	STP_SOURCE_PATH("STP.Source.Path"),

	GRID_EXPORT_MAX_RECORDS("ECM.Policy.GridExport.MaxRecords"),

	SEARCH_ENABLED("ECM.Search.Enabled"),

	SEARCH_URL("ECM.Search.URL"),

	SEARCH_COLLECTION("ECM.Search.Collection"),

	SEARCH_GET_PROTOCOL("ECM.Search.Get.Protocol"),

	INDEX_SERVER_URL("ECM.Indexing.ServerURL"),

	INDEX_SERVER_HTTP_METHOD("ECM.Indexing.HttpMethod"),

	INDEX_SERVER_USERNAME("ECM.Indexing.Username"),

	INDEX_SERVER_PASSWORD("ECM.Indexing.Password"),

	INCIDENT_REQUIRES_EDIT_CAPABILITY_TO_LOCK_OR_REASSIGN("ECM.Incident.RequireEditCapabilityToLockOrReassign"),

	CLASSIC_SEARCH_USE_IMPLICIT_WILDCARD("ECM.ClassicSearch.UseImplicitWildcard");

	/**
	 * Assigned only in the constructor from the constant's declaration and never reassigned
	 * afterwards.
	 */
	private String key;

	private MetadataProperty(String propKey) {
		this.key = propKey;
	}

	public String getKey() {
		return key;
	}
}
