/* Stand-in for the platform's audit record: what was done, to which object, with which details. */
package com.ralnoro.svcs.audit.client;

import java.io.Serializable;

public class Audit implements Serializable {

    private static final long serialVersionUID = 1L;

    private String actionType;
    private String auditInfo;
    private String objectId;

    public Audit() {
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getAuditInfo() {
        return auditInfo;
    }

    public void setAuditInfo(String auditInfo) {
        this.auditInfo = auditInfo;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }
}
