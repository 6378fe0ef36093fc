/*
 * Gives a regulatory report typed access to its own "RR." fields in BaseEntity's field map. Each
 * setter passes a column type, so its definition replaces any untyped one held for the field.
 * Number getters go through toLong, which turns any stored Number into a Long and keeps null. The
 * flag and version getters each have their own default for an absent value.
 */
package com.ralnoro.solutions.casemgmt.domain;

import java.sql.Timestamp;

/**
 * A regulatory report (table RR_LIVE). A correction is a new report whose PREV_RR_RK is the
 * report it corrects and whose ROOT_RR_RK is the first report of the chain; reports filed
 * together carry the same EFILE_RK, and linked reports share REPORT_LINK_RK.
 */
public class Report extends BaseEntity {

	private static final long serialVersionUID = 1L;

	@Override
	public EntityType getEntityType() {
		return EntityType.RR;
	}

	public Long getReportRk() {
		// Read through the type's primary key field rather than by the name "RR.RR_RK".
		return getKey();
	}

	public void setReportRk(Long reportRk) {
		setOwnField("RR_RK", FieldType.BIGINT, reportRk);
	}

	/**
	 * Writes, with type VARCHAR, the "RR.RR_ID" field that BaseEntity.getId reads.
	 */
	public void setId(String id) {
		setOwnField("RR_ID", FieldType.VARCHAR, id);
	}

	public String getSourceSystemCode() {
		return (String) getOwnField("SOURCE_SYSTEM_CD");
	}

	public void setSourceSystemCode(String sourceSystemCode) {
		setOwnField("SOURCE_SYSTEM_CD", FieldType.VARCHAR, sourceSystemCode);
	}

	/**
	 * Reads "RR.RR_TYPE_CD", the field BaseEntity.setTypeCode writes for this entity; the category
	 * and subcategory getters pair with their setters there in the same way.
	 */
	public String getTypeCode() {
		return (String) getOwnField("RR_TYPE_CD");
	}

	public String getCategoryCode() {
		return (String) getOwnField("RR_CATEGORY_CD");
	}

	public String getSubcategoryCode() {
		return (String) getOwnField("RR_SUBCATEGORY_CD");
	}

	public String getStatusCode() {
		return (String) getOwnField("RR_STATUS_CD");
	}

	public void setStatusCode(String statusCode) {
		setOwnField("RR_STATUS_CD", FieldType.VARCHAR, statusCode);
	}

	public String getOwnerUserId() {
		return (String) getOwnField("OWNER_USER_ID");
	}

	public void setOwnerUserId(String ownerUserId) {
		setOwnField("OWNER_USER_ID", FieldType.VARCHAR, ownerUserId);
	}

	public String getReadyCode() {
		return (String) getOwnField("RR_READY_CD");
	}

	public void setReadyCode(String readyCode) {
		setOwnField("RR_READY_CD", FieldType.VARCHAR, readyCode);
	}

	/**
	 * Stores the constant's name as the ready code; null stores null.
	 */
	public void setReportReadyCode(ReportReadyCode reportReadyCode) {
		setReadyCode(reportReadyCode == null ? null : reportReadyCode.name());
	}

	public Long getFormConfigRk() {
		return toLong(getOwnField("FORM_CONFIG_RK"));
	}

	public void setFormConfigRk(Long formConfigRk) {
		setOwnField("FORM_CONFIG_RK", FieldType.BIGINT, formConfigRk);
	}

	/**
	 * Together with getParentObjectName this names the parent: EntityType.find matches the stored
	 * name against pointer tags without regard to case, so "CASE" and 42 lead to case 42.
	 */
	public Long getParentObjectKey() {
		return toLong(getOwnField("PARENT_OBJECT_RK"));
	}

	public void setParentObjectKey(Long parentObjectKey) {
		setOwnField("PARENT_OBJECT_RK", FieldType.BIGINT, parentObjectKey);
	}

	public String getParentObjectName() {
		return (String) getOwnField("PARENT_OBJECT_NM");
	}

	public void setParentObjectName(String parentObjectName) {
		setOwnField("PARENT_OBJECT_NM", FieldType.VARCHAR, parentObjectName);
	}

	public Timestamp getParentCreateTimestamp() {
		return (Timestamp) getOwnField("PARENT_CREATE_DTTM");
	}

	public void setParentCreateTimestamp(Timestamp parentCreateTimestamp) {
		setOwnField("PARENT_CREATE_DTTM", FieldType.TIMESTAMP, parentCreateTimestamp);
	}

	public Long getEfileKey() {
		return toLong(getOwnField("EFILE_RK"));
	}

	public void setEfileKey(Long efileKey) {
		setOwnField("EFILE_RK", FieldType.BIGINT, efileKey);
	}

	/**
	 * In a chain where report 5 corrects 3 and report 7 corrects 5, report 7 holds PREV_RR_RK 5
	 * and ROOT_RR_RK 3.
	 */
	public Long getPrevRk() {
		return toLong(getOwnField("PREV_RR_RK"));
	}

	public void setPrevRk(Long prevRk) {
		setOwnField("PREV_RR_RK", FieldType.BIGINT, prevRk);
	}

	/**
	 * @return the key of the first report of the correction chain
	 */
	public Long getRootRk() {
		return toLong(getOwnField("ROOT_RR_RK"));
	}

	public void setRootRk(Long rootRk) {
		setOwnField("ROOT_RR_RK", FieldType.BIGINT, rootRk);
	}

	public boolean isCorrection() {
		// Only a stored Boolean.TRUE counts; an absent flag or null reads as false.
		return Boolean.TRUE.equals(getOwnField("CORRECTION_FLG"));
	}

	public void setCorrection(boolean correction) {
		setOwnField("CORRECTION_FLG", FieldType.BOOLEAN, Boolean.valueOf(correction));
	}

	public String getCreateUserId() {
		return (String) getOwnField("CREATE_USER_ID");
	}

	public void setCreateUserId(String createUserId) {
		setOwnField("CREATE_USER_ID", FieldType.VARCHAR, createUserId);
	}

	public Long getReportLinkKey() {
		return toLong(getOwnField("REPORT_LINK_RK"));
	}

	public void setReportLinkKey(Long reportLinkKey) {
		setOwnField("REPORT_LINK_RK", FieldType.BIGINT, reportLinkKey);
	}

	public boolean isOpen() {
		// Defaults the other way from isCorrection: an absent or null flag reads as open, and only
		// a stored Boolean.FALSE closes the report.
		return !Boolean.FALSE.equals(getOwnField("OPEN_FLG"));
	}

	public void setOpen(boolean open) {
		setOwnField("OPEN_FLG", FieldType.BOOLEAN, Boolean.valueOf(open));
	}

	public String getUserInterfaceDefFileName() {
		return (String) getOwnField("UI_DEF_FILE_NM");
	}

	public void setUserInterfaceDefFileName(String userInterfaceDefFileName) {
		setOwnField("UI_DEF_FILE_NM", FieldType.VARCHAR, userInterfaceDefFileName);
	}

	public long getVersionNumber() {
		Long version = toLong(getOwnField("VERSION_NO"));
		// Returns 0 when no version is stored. BaseEntity.isSaved tests the same field for null,
		// so after setVersionNumber(0) the report counts as saved although this still returns 0.
		return (version == null ? 0 : version.longValue());
	}

	public void setVersionNumber(long versionNumber) {
		setOwnField("VERSION_NO", FieldType.BIGINT, Long.valueOf(versionNumber));
	}

	public Timestamp getValidFromTimestamp() {
		return (Timestamp) getOwnField("VALID_FROM_DTTM");
	}

	public void setValidFromTimestamp(Timestamp validFromTimestamp) {
		setOwnField("VALID_FROM_DTTM", FieldType.TIMESTAMP, validFromTimestamp);
	}
}
