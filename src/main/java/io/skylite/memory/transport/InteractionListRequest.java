/* Request to list the messages of one conversation, paged. */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionRequestValidationException;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.memory.model.MemoryScope;

import java.io.IOException;

/** Scope, conversation and page; a size of 0 or less takes the store's default page. */
public class InteractionListRequest extends ActionRequest {

    private final MemoryScope scope;
    private final String conversationId;
    private final int from;
    private final int size;

    public InteractionListRequest(MemoryScope scope, String conversationId, int from, int size) {
        this.scope = scope;
        this.conversationId = conversationId;
        this.from = from;
        this.size = size;
    }

    public InteractionListRequest(StreamInput in) throws IOException {
        super(in);
        this.scope = in.readOptionalWriteable(MemoryScope::new);
        this.conversationId = in.readOptionalString();
        this.from = in.readInt();
        this.size = in.readInt();
    }

    public MemoryScope scope() {
        return scope;
    }

    public String conversationId() {
        return conversationId;
    }

    public int from() {
        return from;
    }

    public int size() {
        return size;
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
        out.writeInt(from);
        out.writeInt(size);
    }
}
