/*
 * Request of the list action: a page of the scope's long-term memories, filtered by exact tag
 * values.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionRequestValidationException;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.memory.model.MemoryScope;

import java.io.IOException;
import java.util.Map;

/** List: tags (never null), {@code from >= 0}, {@code size >= 1} (REST sends -1 / 0 for a non-numeric value). */
public class MemoryListRequest extends ActionRequest {

    private final MemoryScope scope;
    /**
     * Null becomes an empty map so writeMapOfStrings never receives null; a non-null map is stored
     * as given, without a copy.
     */
    private final Map<String, String> tags;
    /**
     * from and size are not checked on construction, so an out-of-range page still serializes and
     * fails only in validate.
     */
    private final int from;
    private final int size;

    public MemoryListRequest(MemoryScope scope, Map<String, String> tags, int from, int size) {
        this.scope = scope;
        this.tags = tags == null ? Map.of() : tags;
        this.from = from;
        this.size = size;
    }

    /**
     * Must read in the order writeTo writes: scope, tags, from, size.
     */
    public MemoryListRequest(StreamInput in) throws IOException {
        super(in);
        this.scope = in.readOptionalWriteable(MemoryScope::new);
        this.tags = in.readMapOfStrings();
        this.from = in.readInt();
        this.size = in.readInt();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalWriteable(scope);
        out.writeMapOfStrings(tags);
        out.writeInt(from);
        out.writeInt(size);
    }

    @Override
    public ActionRequestValidationException validate() {
        // The tenant result is passed into checkPage, which can add page errors to it, so one
        // exception can hold tenant and paging errors together.
        return MemoryRequests.checkPage(from, size, MemoryRequests.checkTenant(scope, null));
    }

    public MemoryScope scope() {
        return scope;
    }

    public Map<String, String> tags() {
        return tags;
    }

    public int from() {
        return from;
    }

    public int size() {
        return size;
    }
}
