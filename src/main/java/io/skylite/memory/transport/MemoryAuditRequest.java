/*
 * Request of the audit action: a page of the scope's audit trail, newest first.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionRequestValidationException;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.memory.model.MemoryScope;

import java.io.IOException;

/** Audit: a scope and a page ({@code from >= 0}, {@code size >= 1}). */
public class MemoryAuditRequest extends ScopedPageRequest {

    public MemoryAuditRequest(MemoryScope scope, int from, int size) {
        super(scope, from, size);
    }

    public MemoryAuditRequest(StreamInput in) throws IOException {
        super(in);
    }

    @Override
    public ActionRequestValidationException validate() {
        return MemoryRequests.checkPage(from(), size(), MemoryRequests.checkTenant(scope(), null));
    }
}
