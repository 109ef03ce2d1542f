/*
 * Audit settings: an on/off switch, whether reads are recorded, and retention in days.
 */
package io.obronor.memory.service;

import io.skylite.memory.model.AuditOp;

public record AuditConfig(boolean enabled, boolean recordReads, int retentionDays) {
    public static final int DEFAULT_RETENTION_DAYS = 365;

    public static AuditConfig disabled() {
        return new AuditConfig(false, false, DEFAULT_RETENTION_DAYS);
    }

    public boolean shouldRecord(AuditOp op) {
        if (enabled == false) {
            return false;
        }
        // Once enabled, non-read ops always record; a read records only when recordReads is true.
        return op.isRead() == false || recordReads;
    }
}
