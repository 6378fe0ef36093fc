/* Stand-in for the platform's audit recorder client: records audit entries. */
package com.ralnoro.svcs.audit.client;

public interface AuditRecorderInterface {

    void log(Audit audit);
}
