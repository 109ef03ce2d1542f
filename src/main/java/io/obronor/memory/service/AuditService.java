package io.obronor.memory.service;

import io.skylite.common.action.ActionListener;
import io.skylite.compliance.ComplianceEngine;
import io.skylite.compliance.CompliancePolicy;
import io.skylite.memory.model.AuditOp;
import io.skylite.memory.model.AuditRecord;
import io.skylite.memory.model.MemoryScope;

import java.time.Instant;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes one {@link AuditRecord} per audited memory operation, gated by {@link AuditConfig}, via
 * {@link MemoryStore#indexAudit}.
 *
 * <p>Audit failures are <em>best-effort</em> and consumer-invisible: a store error only logs at debug
 * and never fails the user's memory operation.
 */
public final class AuditService {
    private static final Logger logger = LogManager.getLogger(AuditService.class);

    private final MemoryStore store;
    private final AuditConfigHolder config;
    // PII redaction of free-text note fields (error messages) before they persist.
    // Null = no redaction (notes stored as-is).
    private final ComplianceEngine complianceEngine = new ComplianceEngine();
    /**
     * Volatile and read once per record call, so setNotePolicy applies to later records without
     * locking.
     */
    private volatile CompliancePolicy notePolicy;

    public AuditService(MemoryStore store, AuditConfigHolder config) {
        this.store = store;
        this.config = config;
    }

    /** Wire (or clear) the PII policy applied to failure notes before they persist. */
    public void setNotePolicy(CompliancePolicy notePolicy) {
        this.notePolicy = notePolicy;
    }

    /** Redacts a failure note under the configured policy. A null policy or note passes through
     * unchanged. */
    static String redactNote(ComplianceEngine engine, CompliancePolicy policy, String note) {
        if (note == null || policy == null) {
            return note;
        }
        // Only the scanned text is kept; the rest of the scan result is dropped.
        return engine.scan(note, policy).text();
    }

    /**
     * Records one operation if audit is enabled and {@code op} is not a read, or reads are recorded
     * too. The acting user comes from the resolved {@code scope}; {@code targetId}/{@code targetCount}
     * describe the object touched; {@code outcome} describes the result (e.g. {@code ok}/{@code error}).
     */
    public void record(AuditOp op, MemoryScope scope, String targetId, long targetCount, String outcome, String note) {
        // The config is re-read on every call, so holder updates apply immediately; skipped ops do
        // no further work.
        if (config.get().shouldRecord(op) == false) {
            return;
        }
        try {
            // A null scope records a null acting user rather than failing.
            String actorUser = scope == null ? null : scope.user();
            // Redact PII from the free-text note before it persists. Best-effort — any error here is
            // caught below and never fails the user's operation.
            String safeNote = redactNote(complianceEngine, notePolicy, note);
            AuditRecord rec = new AuditRecord(null, op, scope, actorUser, targetId, targetCount, outcome, safeNote, Instant.now());
            // Asynchronous store failures arrive here and are only logged; synchronous exceptions
            // fall to the catch below.
            store.indexAudit(rec, ActionListener.wrap(id -> {}, failure -> logger.debug("memory audit write failed for op [{}]: {}", op, failure.toString())));
        } catch (Exception e) {
            // Best-effort: an audit failure never aborts the user's memory operation.
            logger.debug("memory audit record skipped for op [{}]: {}", op, e.toString());
        }
    }

    /** Convenience for a successful operation. */
    public void recordOk(AuditOp op, MemoryScope scope, String targetId, long targetCount) {
        record(op, scope, targetId, targetCount, "ok", null);
    }

    /** Convenience for an operation that failed with an error. */
    public void recordError(AuditOp op, MemoryScope scope, String targetId, Exception failure) {
        // The failure message becomes the note and is redacted like any other; the target count is
        // always 0 for errors.
        record(op, scope, targetId, 0, "error", failure == null ? null : failure.getMessage());
    }

    public AuditConfig config() {
        return config.get();
    }
}
