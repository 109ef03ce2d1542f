/* Request that addresses one conversation by id in the caller's scope. */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionRequestValidationException;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.memory.model.MemoryScope;

import java.io.IOException;

/** Scope plus the id of the conversation. */
public class ConversationGetRequest extends ActionRequest {

    private final MemoryScope scope;
    private final String conversationId;

    public ConversationGetRequest(MemoryScope scope, String conversationId) {
        this.scope = scope;
        this.conversationId = conversationId;
    }

    public ConversationGetRequest(StreamInput in) throws IOException {
        super(in);
        this.scope = in.readOptionalWriteable(MemoryScope::new);
        this.conversationId = in.readOptionalString();
    }

    public MemoryScope scope() {
        return scope;
    }

    public String conversationId() {
        return conversationId;
    }

    @Override
    public ActionRequestValidationException validate() {
        return ConversationRequests.requireId("conversation_id", conversationId);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalWriteable(scope);
        out.writeOptionalString(conversationId);
    }
}
