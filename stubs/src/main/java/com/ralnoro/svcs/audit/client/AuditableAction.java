/* Stand-in for the platform's auditable actions: the kinds of action an audit record describes. */
package com.ralnoro.svcs.audit.client;

public enum AuditableAction {
    EXECUTE
}
