/*
 * Response of the relayout and relayout status actions: an org's relayout state as the relayout
 * service renders it.
 */
package io.skylite.memory.transport;

import io.skylite.core.common.io.stream.StreamInput;

import java.io.IOException;
import java.util.Map;

/** An org's relayout state (org, state, from_index, to_index, migrated, moved, remaining, ...), rendered verbatim. */
public class MemoryRelayoutResponse extends MemoryMapResponse {

    public MemoryRelayoutResponse(Map<String, Object> status) {
        super(status);
    }

    public MemoryRelayoutResponse(StreamInput in) throws IOException {
        super(in);
    }

    /** The state's {@code migrated} count, 0 when absent. */
    public long migrated() {
        return body().get("migrated") instanceof Number n ? n.longValue() : 0L;
    }
}
