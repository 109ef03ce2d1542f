/*
 * Base of the paged requests: the caller's scope and a page (from, size).
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.memory.model.MemoryScope;

import java.io.IOException;

/** Scope and page; a subclass adds its checks. */
public abstract class ScopedPageRequest extends ActionRequest {

    /**
     * May be null. It is written with a presence flag so that null round-trips between nodes.
     */
    private final MemoryScope scope;
    private final int from;
    /**
     * Neither from nor size is range-checked here, so negative or zero values pass through
     * unchanged unless a subclass's validate rejects them.
     */
    private final int size;

    protected ScopedPageRequest(MemoryScope scope, int from, int size) {
        this.scope = scope;
        this.from = from;
        this.size = size;
    }

    /**
     * Fields are read in the order writeTo writes them: parent, scope, from, size. A subclass that
     * adds fields must read them after this constructor returns and write them after
     * super.writeTo.
     */
    protected ScopedPageRequest(StreamInput in) throws IOException {
        super(in);
        this.scope = in.readOptionalWriteable(MemoryScope::new);
        this.from = in.readInt();
        this.size = in.readInt();
    }

    public MemoryScope scope() {
        return scope;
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
        out.writeOptionalWriteable(scope);
        // Fixed four-byte ints carry the full int range, negatives included, across the wire.
        out.writeInt(from);
        out.writeInt(size);
    }
}
