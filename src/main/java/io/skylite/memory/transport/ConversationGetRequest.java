/*
 * Request that addresses one conversation by id in the caller's scope.
 */
package io.skylite.memory.transport;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.memory.model.MemoryScope;

import java.io.IOException;

/** Scope plus the id of the conversation. */
public class ConversationGetRequest extends ScopedIdRequest {

    public ConversationGetRequest(MemoryScope scope, String conversationId) {
        super(scope, conversationId, "conversation_id");
    }

    public ConversationGetRequest(StreamInput in) throws IOException {
        super(in, "conversation_id");
    }
}
