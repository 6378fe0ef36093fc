/* Stand-in for the platform's audit recorder: keeps every record it is given, in order, in memory. */
package com.ralnoro.svcs.audit.client;

import java.util.ArrayList;
import java.util.List;

public class AuditRecorder implements AuditRecorderInterface {

    private final List<Audit> audits = new ArrayList<Audit>();

    @Override
    public synchronized void log(Audit audit) {
        audits.add(audit);
    }

    /** A copy of the records kept so far, oldest first. */
    public synchronized List<Audit> getAudits() {
        return new ArrayList<Audit>(audits);
    }
}
