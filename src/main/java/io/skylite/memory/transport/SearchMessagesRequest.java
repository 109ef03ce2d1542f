/* Request to search the messages of one conversation with a search source. */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionRequestValidationException;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.search.builder.SearchSourceBuilder;
import io.skylite.memory.model.MemoryScope;

import java.io.IOException;

/** Scope, conversation and an optional search source (its query, from and size are used; null = match all). */
public class SearchMessagesRequest extends ActionRequest {

    private final MemoryScope scope;
    private final String conversationId;
    private final SearchSourceBuilder source;

    public SearchMessagesRequest(MemoryScope scope, String conversationId, SearchSourceBuilder source) {
        this.scope = scope;
        this.conversationId = conversationId;
        this.source = source;
    }

    public SearchMessagesRequest(StreamInput in) throws IOException {
        super(in);
        this.scope = in.readOptionalWriteable(MemoryScope::new);
        this.conversationId = in.readOptionalString();
        this.source = in.readOptionalWriteable(SearchSourceBuilder::new);
    }

    public MemoryScope scope() {
        return scope;
    }

    public String conversationId() {
        return conversationId;
    }

    public SearchSourceBuilder source() {
        return source;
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
        out.writeOptionalWriteable(source);
    }
}
