/* Request to rename a conversation and/or change its additional info. */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionRequestValidationException;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.memory.model.MemoryScope;

import java.io.IOException;
import java.util.Map;

/** Updates a conversation: a null name keeps the old one, an empty additional info keeps the old one. */
public class ConversationUpdateRequest extends ActionRequest {

    private final MemoryScope scope;
    private final String conversationId;
    private final String name;
    private final Map<String, String> additionalInfo;

    public ConversationUpdateRequest(MemoryScope scope, String conversationId, String name,
                                     Map<String, String> additionalInfo) {
        this.scope = scope;
        this.conversationId = conversationId;
        this.name = name;
        this.additionalInfo = additionalInfo == null ? Map.of() : additionalInfo;
    }

    public ConversationUpdateRequest(StreamInput in) throws IOException {
        super(in);
        this.scope = in.readOptionalWriteable(MemoryScope::new);
        this.conversationId = in.readOptionalString();
        this.name = in.readOptionalString();
        this.additionalInfo = in.readMapOfStrings();
    }

    public MemoryScope scope() {
        return scope;
    }

    public String conversationId() {
        return conversationId;
    }

    public String name() {
        return name;
    }

    public Map<String, String> additionalInfo() {
        return additionalInfo;
    }

    @Override
    public ActionRequestValidationException validate() {
        return ConversationRequests.requireId("conversation_id", conversationId);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalWriteable(scope);
        out.writeOptionalString(conversationId);
        out.writeOptionalString(name);
        out.writeMapOfStrings(additionalInfo);
    }
}
