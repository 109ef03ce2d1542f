/*
 * Request to list the caller's conversations, paged.
 */
package io.skylite.memory.transport;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.memory.model.MemoryScope;

import java.io.IOException;

/** Scope and page; a size of 0 or less takes the store's default page. */
public class ConversationListRequest extends ScopedPageRequest {

    public ConversationListRequest(MemoryScope scope, int from, int size) {
        super(scope, from, size);
    }

    public ConversationListRequest(StreamInput in) throws IOException {
        super(in);
    }
}
