/*
 * Request of the history action: a page of the scope's working transcript (raw turns).
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionRequestValidationException;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.memory.model.MemoryScope;

import java.io.IOException;

/** History: a scope and a page ({@code from >= 0}, {@code size >= 1}). */
public class MemoryHistoryRequest extends ScopedPageRequest {

    public MemoryHistoryRequest(MemoryScope scope, int from, int size) {
        super(scope, from, size);
    }

    public MemoryHistoryRequest(StreamInput in) throws IOException {
        super(in);
    }

    @Override
    public ActionRequestValidationException validate() {
        return MemoryRequests.checkPage(from(), size(), MemoryRequests.checkTenant(scope(), null));
    }
}
