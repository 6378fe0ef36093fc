package com.ralnoro.solutions.casemgmt.util;

/**
 * The capabilities that the application checks. A user holds those that the capability settings
 * grant to the user's groups and roles (see {@link SecurityUtil#buildCurrentUserCapabilities()});
 * the settings name each capability as written here.
 */
public enum Capability {

	/**
	 * The constant names are matched exactly, with case, against the values in
	 * capabilities.properties. Renaming one drops its grant until the file is changed too.
	 */
	Create_Case,
	Create_Incident,
	Create_Report,
	Create_EFile,

	Edit_Any_Case_Anytime,
	Edit_Any_Closed_Case,
	Edit_My_Case_Anytime,
	Edit_My_Closed_Case,
	Edit_Incident,
	Edit_Party,
	Edit_Report,
	Edit_EFile,

	Reassign_Any_Case,
	Reassign_My_Case,

	Add_Incident_To_Case,
	Print_Case,

	Subscribe_to_Any_Case,
	Subscribe_to_Any_Incident,

	Add_Comment_To_Any_Case_Anytime,
	Add_Comment_To_Any_Incident,
	Add_Comment_To_Any_Party,
	Add_Comment_To_Any_Report,
	Add_Comment_To_Any_EFile,

	Delete_My_Case_Comment,
	Delete_My_Incident_Comment,
	Delete_My_Party_Comment,
	Delete_My_Report_Comment,
	Delete_My_EFile_Comment,
	Delete_Any_Case_Comment,
	Delete_Any_Incident_Comment,
	Delete_Any_Party_Comment,
	Delete_Any_Report_Comment,
	Delete_Any_EFile_Comment;

	/**
	 * @return whether the signed-in user holds this capability
	 */
	public boolean isCurrentUserCapable() {
		// Each call rebuilds the whole set from the authorities. Checking several capabilities
		// repeats that work.
		return SecurityUtil.buildCurrentUserCapabilities().contains(name());
	}
}
