/*
 * Request to list the messages of one conversation, paged.
 */
package io.skylite.memory.transport;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.memory.model.MemoryScope;

import java.io.IOException;

/** Scope, conversation and page; a size of 0 or less takes the store's default page. */
public class InteractionListRequest extends ScopedIdRequest {

    private final int from;
    private final int size;

    public InteractionListRequest(MemoryScope scope, String conversationId, int from, int size) {
        super(scope, conversationId, "conversation_id");
        this.from = from;
        this.size = size;
    }

    public InteractionListRequest(StreamInput in) throws IOException {
        super(in, "conversation_id");
        this.from = in.readInt();
        this.size = in.readInt();
    }

    public int from() {
        return from;
    }

    public int size() {
        return size;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeInt(from);
        out.writeInt(size);
    }
}
