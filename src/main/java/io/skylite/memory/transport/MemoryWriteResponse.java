/*
 * Response of the remember action: the id of the written memory.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionResponse;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;

/** Renders {@code {"memory_id": ...}}. */
public class MemoryWriteResponse extends ActionResponse implements ToXContentObject {

    /**
     * Null is allowed here. The optional-string encoding used on the wire carries a presence flag,
     * so a null id survives a round trip.
     */
    private final String memoryId;

    public MemoryWriteResponse(String memoryId) {
        this.memoryId = memoryId;
    }

    /**
     * Reads must mirror writeTo exactly: the parent's fields first, then the optional id. A change
     * to one side without the other misreads the stream.
     */
    public MemoryWriteResponse(StreamInput in) throws IOException {
        super(in);
        this.memoryId = in.readOptionalString();
    }

    public String memoryId() {
        return memoryId;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalString(memoryId);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        // The body is a single-key object, so callers reading the written id look only at
        // memory_id.
        return builder.startObject().field("memory_id", memoryId).endObject();
    }
}
