/*
 * Request to rename a conversation and/or change its additional info.
 */
package io.skylite.memory.transport;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.memory.model.MemoryScope;

import java.io.IOException;
import java.util.Map;

/** Updates a conversation: a null name keeps the old one, an empty additional info keeps the old one. */
public class ConversationUpdateRequest extends ScopedIdRequest {

    private final String name;
    private final Map<String, String> additionalInfo;

    public ConversationUpdateRequest(MemoryScope scope, String conversationId, String name,
                                     Map<String, String> additionalInfo) {
        super(scope, conversationId, "conversation_id");
        this.name = name;
        this.additionalInfo = additionalInfo == null ? Map.of() : additionalInfo;
    }

    public ConversationUpdateRequest(StreamInput in) throws IOException {
        super(in, "conversation_id");
        this.name = in.readOptionalString();
        this.additionalInfo = in.readMapOfStrings();
    }

    public String name() {
        return name;
    }

    public Map<String, String> additionalInfo() {
        return additionalInfo;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalString(name);
        out.writeMapOfStrings(additionalInfo);
    }
}
