/* Request of the history action: a page of the scope's working transcript (raw turns). */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionRequestValidationException;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.memory.model.MemoryScope;

import java.io.IOException;

/** History: a scope and a page ({@code from >= 0}, {@code size >= 1}). */
public class MemoryHistoryRequest extends ActionRequest {

    private final MemoryScope scope;
    private final int from;
    private final int size;

    public MemoryHistoryRequest(MemoryScope scope, int from, int size) {
        this.scope = scope;
        this.from = from;
        this.size = size;
    }

    public MemoryHistoryRequest(StreamInput in) throws IOException {
        super(in);
        this.scope = in.readOptionalWriteable(MemoryScope::new);
        this.from = in.readInt();
        this.size = in.readInt();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalWriteable(scope);
        out.writeInt(from);
        out.writeInt(size);
    }

    @Override
    public ActionRequestValidationException validate() {
        return MemoryRequests.checkPage(from, size, MemoryRequests.checkTenant(scope, null));
    }

    public MemoryScope scope() {
        return scope;
    }

    public int from() {
        return from;
    }

    public int size() {
        return size;
    }
}
