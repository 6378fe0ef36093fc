package com.ralnoro.solutions.casemgmt.domain;

/**
 * The object type ids under which the application's objects are known to the audit, comment and
 * attachment services.
 */
public enum AppObjectTypes {
	CASE_OBJECT_TYPE_ID(1),
	INCIDENT_OBJECT_TYPE_ID(2),
	PARTY_OBJECT_TYPE_ID(3),
	REPORT_OBJECT_TYPE_ID(4),
	EFILE_OBJECT_TYPE_ID(5),
	/**
	 * The ids are not contiguous: no constant has 6 to 9, and the search types from 11 on have no
	 * EntityType.
	 */
	ECM_REQUEST_OBJECT_TYPE_ID(10),
	CASE_SEARCH_OBJECT_TYPE_ID(11),
	INCIDENT_SEARCH_OBJECT_TYPE_ID(12),
	PARTY_SEARCH_OBJECT_TYPE_ID(13),
	REPORT_SEARCH_OBJECT_TYPE_ID(14),
	EFILE_SEARCH_OBJECT_TYPE_ID(15),
	GENERIC_SEARCH_OBJECT_TYPE_ID(16);

	private final long objectTypeID;

	private AppObjectTypes(long objectTypeID) {
		this.objectTypeID = objectTypeID;
	}

	public long getObjectTypeID() {
		return objectTypeID;
	}

	/**
	 * @return the object type with the given id, or null when there is none
	 */
	public static AppObjectTypes parseAppObjectTypes(long objectTypeID) {
		// A linear scan over the constants; an unknown id gives null, not an exception.
		for (AppObjectTypes type : values()) {
			if (type.objectTypeID == objectTypeID) {
				return type;
			}
		}
		return null;
	}
}
