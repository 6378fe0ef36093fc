package com.ralnoro.solutions.casemgmt.web.util;

import com.ralnoro.solutions.casemgmt.domain.EntityType;

/**
 * Decides whether the current user may act on the comments and attachments of an object.
 */
public class AttachmentSecurityModel {

	/**
	 * @param action the action, e.g. "display"
	 * @return true when the current user may see the object of that type and key (it loads with the
	 *         permission check)
	 */
	public boolean allowPrivilegedAction(String action, EntityType type, long key) {
		// Access is shown by loading the object with the permission check; a null result, or a
		// type with no service, denies.
		return type != null && type.getService() != null && type.getService().getEntity(key, true) != null;
	}
}
