/*
 * Checks shared by the memory module's requests: org labels and scope tenants, which become part of
 * index names.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionRequestValidationException;
import io.skylite.memory.model.MemoryScope;

/** Validation helpers for requests; each returns the (possibly new) exception with its error added. */
public final class MemoryRequests {

    private MemoryRequests() {}

    /** Adds an error when {@code org} is set but not a valid org label, or when it is required and missing. */
    public static ActionRequestValidationException checkOrg(String field, String org, boolean required,
                                                            ActionRequestValidationException e) {
        if (org == null) {
            return required ? ActionRequestValidationException.addValidationError("[" + field + "] is required", e) : e;
        }
        if (MemoryOrgPutRequest.ORG_PATTERN.matcher(org).matches() == false) {
            return ActionRequestValidationException.addValidationError("[" + field + "] [" + org
                + "] is not a valid org: lower-case letters and digits, single '-' or '_' between them, at most 64", e);
        }
        return e;
    }

    /** Adds an error when the scope's tenant is not a valid org label. */
    public static ActionRequestValidationException checkTenant(MemoryScope scope, ActionRequestValidationException e) {
        return scope == null ? e : checkOrg("tenant", scope.tenant(), false, e);
    }

    /** Adds an error unless {@code from >= 0} and {@code size >= 1}. */
    public static ActionRequestValidationException checkPage(int from, int size, ActionRequestValidationException e) {
        if (from < 0) {
            e = ActionRequestValidationException.addValidationError("[from] must be a non-negative integer", e);
        }
        if (size < 1) {
            e = ActionRequestValidationException.addValidationError("[size] must be a positive integer", e);
        }
        return e;
    }

    static boolean blank(String s) {
        return s == null || s.isBlank();
    }
}
