/*
 * Request to search the messages of one conversation with a search source.
 */
package io.skylite.memory.transport;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.search.builder.SearchSourceBuilder;
import io.skylite.memory.model.MemoryScope;

import java.io.IOException;

/** Scope, conversation and an optional search source (its query, from and size are used; null = match all). */
public class SearchMessagesRequest extends ScopedIdRequest {

    private final SearchSourceBuilder source;

    public SearchMessagesRequest(MemoryScope scope, String conversationId, SearchSourceBuilder source) {
        super(scope, conversationId, "conversation_id");
        this.source = source;
    }

    public SearchMessagesRequest(StreamInput in) throws IOException {
        super(in, "conversation_id");
        this.source = in.readOptionalWriteable(SearchSourceBuilder::new);
    }

    public SearchSourceBuilder source() {
        return source;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalWriteable(source);
    }
}
