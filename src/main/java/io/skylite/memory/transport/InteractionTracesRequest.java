/*
 * Request for the trace messages of one message, by id, in the caller's scope.
 */
package io.skylite.memory.transport;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.memory.model.MemoryScope;

import java.io.IOException;

/** Scope plus the id of the parent message. */
public class InteractionTracesRequest extends ScopedIdRequest {

    public InteractionTracesRequest(MemoryScope scope, String messageId) {
        super(scope, messageId, "message_id");
    }

    public InteractionTracesRequest(StreamInput in) throws IOException {
        super(in, "message_id");
    }
}
