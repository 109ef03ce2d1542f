/*
 * The memory operations the audit trail records; the wire value is the lower-case name.
 */
package io.skylite.memory.model;

import java.util.Locale;

/** An audited memory operation. */
public enum AuditOp {
    REMEMBER,
    RECALL,
    LIST,
    HISTORY,
    AUDIT,
    FORGET,
    DRIFT,
    ROLLUP,
    CURATE,
    LEARN,
    RELAYOUT,
    REEMBED,
    BACKFILL;

    /** True for operations that only read memory (recorded only when reads are audited). */
    public boolean isRead() {
        return this == RECALL || this == LIST || this == HISTORY || this == AUDIT;
    }

    public String toWire() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Parses a stored form; an unknown or null value is an {@link IllegalArgumentException}. */
    public static AuditOp fromWire(String value) {
        for (AuditOp op : values()) {
            if (op.toWire().equals(value)) {
                return op;
            }
        }
        throw new IllegalArgumentException("unknown audit op [" + value + "]");
    }
}
