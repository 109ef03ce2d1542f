/*
 * Response of the list action: a page of the scope's long-term memories.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionResponse;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.memory.model.MemoryRecord;

import java.io.IOException;
import java.util.List;

/** Renders {@code {"memories": [...]}}, each row with its id. */
public class MemoryListResponse extends ActionResponse implements ToXContentObject {

    /**
     * Never null: a null list becomes empty, and anything else is copied into an unmodifiable list
     * that also rejects null elements.
     */
    private final List<MemoryRecord> memories;

    public MemoryListResponse(List<MemoryRecord> memories) {
        this.memories = memories == null ? List.of() : List.copyOf(memories);
    }

    public MemoryListResponse(StreamInput in) throws IOException {
        super(in);
        // Each record is rebuilt by MemoryRecord's stream constructor, which pairs with writeList
        // in writeTo.
        this.memories = in.readList(MemoryRecord::new);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeList(memories);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        // Each row writes its own public form as one element of the array, so an empty page
        // renders as {"memories": []}.
        builder.startObject().startArray("memories");
        for (MemoryRecord row : memories) {
            row.toPublicXContent(builder);
        }
        return builder.endArray().endObject();
    }
}
