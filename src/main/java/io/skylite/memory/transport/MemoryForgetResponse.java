/*
 * Response of the forget action: how many memories were deleted, and how many named ids lay outside
 * the scope.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionResponse;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;

/** Renders {@code {"deleted": n, "not_in_scope": m}}. */
public class MemoryForgetResponse extends ActionResponse implements ToXContentObject {

    /**
     * Count of memories the action reports as removed, kept as a long so a large scope-wide delete
     * still fits.
     */
    private final long deleted;
    /**
     * Count of the named ids that lay outside the request's scope; it has no accessor and reaches
     * callers only through the stream and the rendered not_in_scope key.
     */
    private final long notInScope;

    public MemoryForgetResponse(long deleted, long notInScope) {
        this.deleted = deleted;
        this.notInScope = notInScope;
    }

    /**
     * Reads the two longs in the order writeTo writes them, deleted first and then notInScope;
     * swapping either side would silently swap the counts.
     */
    public MemoryForgetResponse(StreamInput in) throws IOException {
        super(in);
        this.deleted = in.readLong();
        this.notInScope = in.readLong();
    }

    public long deleted() {
        return deleted;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeLong(deleted);
        out.writeLong(notInScope);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        // Example: deleted 3 and notInScope 1 render as {"deleted":3,"not_in_scope":1}.
        return builder.startObject().field("deleted", deleted).field("not_in_scope", notInScope).endObject();
    }
}
