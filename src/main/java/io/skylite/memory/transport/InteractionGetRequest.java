/* Request that addresses one message by id in the caller's scope. */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionRequestValidationException;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.memory.model.MemoryScope;

import java.io.IOException;

/** Scope plus the id of the message. */
public class InteractionGetRequest extends ActionRequest {

    private final MemoryScope scope;
    private final String messageId;

    public InteractionGetRequest(MemoryScope scope, String messageId) {
        this.scope = scope;
        this.messageId = messageId;
    }

    public InteractionGetRequest(StreamInput in) throws IOException {
        super(in);
        this.scope = in.readOptionalWriteable(MemoryScope::new);
        this.messageId = in.readOptionalString();
    }

    public MemoryScope scope() {
        return scope;
    }

    public String messageId() {
        return messageId;
    }

    @Override
    public ActionRequestValidationException validate() {
        return ConversationRequests.requireId("message_id", messageId);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalWriteable(scope);
        out.writeOptionalString(messageId);
    }
}
