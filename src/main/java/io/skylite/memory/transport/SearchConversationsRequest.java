/*
 * Request to search the caller's conversations with a search source.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.search.builder.SearchSourceBuilder;
import io.skylite.memory.model.MemoryScope;

import java.io.IOException;

/** Scope and an optional search source (its query, from and size are used; null = match all). */
public class SearchConversationsRequest extends ActionRequest {

    private final MemoryScope scope;
    private final SearchSourceBuilder source;

    public SearchConversationsRequest(MemoryScope scope, SearchSourceBuilder source) {
        this.scope = scope;
        this.source = source;
    }

    public SearchConversationsRequest(StreamInput in) throws IOException {
        super(in);
        this.scope = in.readOptionalWriteable(MemoryScope::new);
        this.source = in.readOptionalWriteable(SearchSourceBuilder::new);
    }

    public MemoryScope scope() {
        return scope;
    }

    public SearchSourceBuilder source() {
        return source;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalWriteable(scope);
        out.writeOptionalWriteable(source);
    }
}
