package io.obronor.memory.service;

import io.skylite.compliance.ComplianceEngine;
import io.skylite.compliance.CompliancePolicy;
import io.skylite.core.common.concurrent.ThreadContext;
import io.skylite.core.security.auth.User;
import io.skylite.memory.model.ConversationMetaView;
import io.skylite.memory.model.MessageRecord;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * History-specific PII redaction that wraps the shared {@link ComplianceEngine}.
 *
 * <p>The compliance policy is bound via {@link #setPolicy}. When no policy is bound (null) every
 * method is a passthrough -- zero overhead for the common no-compliance case.
 *
 * <p>Exemption. The <em>write</em> methods always redact. The <em>read</em> methods return raw
 * data -- without redaction -- when the caller is exempt: a caller carrying a configured exempt role
 * or backend role is exempt; any other identified caller gets redacted reads; a caller with NO
 * resolvable identity is exempt only if {@link #setExemptWhenNoIdentity} enabled it.
 */
public class ConversationComplianceService {
    private final ComplianceEngine engine = new ComplianceEngine();
    private final ThreadContext threadContext;
    /**
     * Null means no policy: every method returns its input unchanged, including the same map or
     * record instance.
     */
    private volatile CompliancePolicy policy;
    // Configured compliance-exempt roles (empty by default = exempt no one). A caller carrying any of
    // these roles is exempt from read redaction EXPLICITLY; an identified caller NOT in this set is
    // redacted. No-identity callers are controlled separately by exemptWhenNoIdentity (default false).
    private volatile Set<String> exemptRoles = Set.of();
    private volatile Set<String> exemptBackendRoles = Set.of();
    private volatile boolean exemptWhenNoIdentity = false;

    public ConversationComplianceService(ThreadContext threadContext) {
        this.threadContext = threadContext;
    }

    public void setPolicy(CompliancePolicy policy) {
        this.policy = policy;
    }

    public void setExemptRoles(Set<String> exemptRoles) {
        // Set.copyOf takes an immutable snapshot, so later changes to the caller's set have no
        // effect; null elements throw.
        this.exemptRoles = exemptRoles == null ? Set.of() : Set.copyOf(exemptRoles);
    }

    public void setExemptBackendRoles(Set<String> exemptBackendRoles) {
        this.exemptBackendRoles = exemptBackendRoles == null ? Set.of() : Set.copyOf(exemptBackendRoles);
    }

    /** Whether a caller with NO resolvable identity is exempt from read redaction. Default {@code false}
     * (redacted) so the no-identity case fails closed. */
    public void setExemptWhenNoIdentity(boolean exempt) {
        this.exemptWhenNoIdentity = exempt;
    }

    // ------------------------------------------------------------------ Write (always redact) ----------------------------------------------------------------

    public String redactForWrite(String text) {
        // The policy is read once into a local so one call cannot mix two policies if setPolicy
        // runs concurrently.
        CompliancePolicy p = policy;
        if (p == null || text == null) {
            return text;
        }
        return engine.scan(text, p).text();
    }

    public Map<String, String> redactForWrite(Map<String, String> fields) {
        CompliancePolicy p = policy;
        // Null or empty maps are returned as-is; otherwise a new map is built with the same key
        // order and null values kept null.
        if (p == null || fields == null || fields.isEmpty()) {
            return fields;
        }
        Map<String, String> out = new LinkedHashMap<>(fields.size());
        for (Map.Entry<String, String> e : fields.entrySet()) {
            String v = e.getValue();
            out.put(e.getKey(), v == null ? null : engine.scan(v, p).text());
        }
        return out;
    }

    // ------------------------------------------------------------------ Read (redact unless exempt) ------------------------------------------------------------------

    public String redactForRead(String text) {
        CompliancePolicy p = policy;
        // The exemption lookup runs last, so no thread-context parse happens when there is no
        // policy or no text.
        if (p == null || text == null || isReadExempt()) {
            return text;
        }
        return engine.scan(text, p).text();
    }

    public Map<String, String> redactForRead(Map<String, String> fields) {
        CompliancePolicy p = policy;
        if (p == null || fields == null || fields.isEmpty() || isReadExempt()) {
            return fields;
        }
        Map<String, String> out = new LinkedHashMap<>(fields.size());
        for (Map.Entry<String, String> e : fields.entrySet()) {
            String v = e.getValue();
            out.put(e.getKey(), v == null ? null : engine.scan(v, p).text());
        }
        return out;
    }

    /**
     * Write redaction ignores exemptions: even an exempt caller's message is scanned before it is
     * stored.
     */
    public MessageRecord redactForWrite(MessageRecord message) {
        CompliancePolicy p = policy;
        if (p == null || message == null) {
            return message;
        }
        return rebuild(
            message,
            scan(p, message.input()),
            scan(p, message.response()),
            scanMap(p, message.additionalInfo())
        );
    }

    public MessageRecord redactForRead(MessageRecord message) {
        CompliancePolicy p = policy;
        if (p == null || message == null || isReadExempt()) {
            return message;
        }
        return rebuild(
            message,
            scan(p, message.input()),
            scan(p, message.response()),
            scanMap(p, message.additionalInfo())
        );
    }

    public ConversationMetaView redactForRead(ConversationMetaView view) {
        CompliancePolicy p = policy;
        if (p == null || view == null || isReadExempt()) {
            return view;
        }
        // Only the name and additional info are scanned; scope, application type and timestamps
        // pass through.
        return new ConversationMetaView(
            view.scope(),
            scan(p, view.name()),
            view.applicationType(),
            scanMap(p, view.additionalInfo()),
            view.createdTime(),
            view.updatedTime()
        );
    }

    // ------------------------------------------------------------------ Internal helpers ------------------------------------------------------------------

    private String scan(CompliancePolicy p, String text) {
        return text == null ? null : engine.scan(text, p).text();
    }

    private Map<String, String> scanMap(CompliancePolicy p, Map<String, String> fields) {
        if (fields == null || fields.isEmpty()) {
            return fields;
        }
        Map<String, String> out = new LinkedHashMap<>(fields.size());
        for (Map.Entry<String, String> e : fields.entrySet()) {
            String v = e.getValue();
            out.put(e.getKey(), v == null ? null : engine.scan(v, p).text());
        }
        return out;
    }

    /**
     * Every field other than input, response and additional info is carried over from the original
     * record.
     */
    private static MessageRecord rebuild(MessageRecord m, String input, String response, Map<String, String> info) {
        return new MessageRecord(
            m.id(), m.scope(), input, m.promptTemplate(), response,
            m.origin(), info, m.parentInteractionId(), m.traceNumber(),
            m.createdTime()
        );
    }

    /**
     * Evaluated on every read call, so changes to the exempt sets or to the caller take effect
     * immediately.
     */
    boolean isReadExempt() {
        // The identity comes from the user info transient in the thread context; User.parse
        // returning null means no identity.
        User user = User.parse(threadContext.getTransient("_opendistro_security_user_info"));
        if (user == null) {
            // No identity at all. Exempt only if explicitly enabled — otherwise redact, failing closed.
            return exemptWhenNoIdentity;
        }
        // A match on either a role or a backend role exempts the caller; roles are checked first.
        for (String role : user.getRoles()) {
            if (exemptRoles.contains(role)) {
                return true;
            }
        }
        for (String backendRole : user.getBackendRoles()) {
            if (exemptBackendRoles.contains(backendRole)) {
                return true;
            }
        }
        // Identified but not in the compliance-exempt role list -> redact.
        return false;
    }
}
