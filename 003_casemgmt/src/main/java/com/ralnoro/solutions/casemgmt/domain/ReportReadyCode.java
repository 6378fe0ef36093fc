package com.ralnoro.solutions.casemgmt.domain;

/**
 * The readiness of a report, stored in RR.RR_READY_CD.
 */
public enum ReportReadyCode {
	/**
	 * The only readiness this enum defines; any other stored code has no constant here.
	 */
	DRAFT
}
