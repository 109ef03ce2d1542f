/*
 * Base of the conversation and message requests: the caller's scope and the id of the conversation
 * or message addressed.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionRequestValidationException;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.memory.model.MemoryScope;

import java.io.IOException;

/** Scope plus a required id; a subclass writes its own fields after these. */
public abstract class ScopedIdRequest extends ActionRequest {

    private final MemoryScope scope;
    private final String id;
    private final String idField;

    /** {@code idField} names the id in the validation error ({@code conversation_id} or {@code message_id}). */
    protected ScopedIdRequest(MemoryScope scope, String id, String idField) {
        this.scope = scope;
        this.id = id;
        this.idField = idField;
    }

    protected ScopedIdRequest(StreamInput in, String idField) throws IOException {
        super(in);
        this.scope = in.readOptionalWriteable(MemoryScope::new);
        this.id = in.readOptionalString();
        this.idField = idField;
    }

    public MemoryScope scope() {
        return scope;
    }

    /** The id of the conversation (or, for a message request, the message) addressed. */
    public String id() {
        return id;
    }

    @Override
    public ActionRequestValidationException validate() {
        return MemoryRequests.blank(id)
            ? ActionRequestValidationException.addValidationError("[" + idField + "] is required", null)
            : null;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalWriteable(scope);
        out.writeOptionalString(id);
    }
}
