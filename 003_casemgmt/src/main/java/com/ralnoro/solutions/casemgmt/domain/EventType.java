package com.ralnoro.solutions.casemgmt.domain;

/**
 * The kinds of events recorded on an entity.
 */
public enum EventType {
	ADD_COMMENT,
	EDIT_COMMENT,
	DELETE_COMMENT,
	ADD_ATTACHMENT,
	DELETE_ATTACHMENT,
	NEW_STATUS;

	/**
	 * @param args the details of the event (e.g. the comment subject or the new status), joined by
	 *            blanks into its description
	 */
	public EntityEvent createEventWithArgs(EntityHandle handle, String... args) {
		StringBuilder description = new StringBuilder();
		for (String arg : args) {
			// Null args are skipped without extra blanks: ("Subject", null, "Closed") gives
			// "Subject Closed", and no args give "".
			if (arg != null) {
				if (description.length() > 0) {
					description.append(' ');
				}
				description.append(arg);
			}
		}
		return new EntityEvent(handle, this, description.toString());
	}
}
