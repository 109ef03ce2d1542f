/*
 * Request of the forget action: delete the given ids within a scope, or the whole scope when no ids
 * are given.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionRequestValidationException;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.memory.model.MemoryScope;

import java.io.IOException;
import java.util.List;

/** Forget: ids (never null, empty = the whole scope) and whether pinned memories survive a scope-wide delete. */
public class MemoryForgetRequest extends ActionRequest {

    private final MemoryScope scope;
    private final boolean pinnedExempt;
    private final List<String> ids;

    public MemoryForgetRequest(MemoryScope scope, boolean pinnedExempt, List<String> ids) {
        this.scope = scope;
        this.pinnedExempt = pinnedExempt;
        this.ids = ids == null ? List.of() : List.copyOf(ids);
    }

    public MemoryForgetRequest(StreamInput in) throws IOException {
        super(in);
        this.scope = in.readOptionalWriteable(MemoryScope::new);
        this.pinnedExempt = in.readBoolean();
        this.ids = in.readStringList();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalWriteable(scope);
        out.writeBoolean(pinnedExempt);
        out.writeStringCollection(ids);
    }

    @Override
    public ActionRequestValidationException validate() {
        return MemoryRequests.checkTenant(scope, null);
    }

    public MemoryScope scope() {
        return scope;
    }

    public boolean pinnedExempt() {
        return pinnedExempt;
    }

    public List<String> ids() {
        return ids;
    }
}
