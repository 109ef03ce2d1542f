/*
 * Request that addresses one message by id in the caller's scope.
 */
package io.skylite.memory.transport;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.memory.model.MemoryScope;

import java.io.IOException;

/** Scope plus the id of the message. */
public class InteractionGetRequest extends ScopedIdRequest {

    public InteractionGetRequest(MemoryScope scope, String messageId) {
        super(scope, messageId, "message_id");
    }

    public InteractionGetRequest(StreamInput in) throws IOException {
        super(in, "message_id");
    }
}
