/* Request to change a message's response and/or additional info. */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionRequestValidationException;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.memory.model.MemoryScope;

import java.io.IOException;
import java.util.Map;

/** Updates a message: a null response keeps the old one, an empty additional info keeps the old one. */
public class InteractionUpdateRequest extends ActionRequest {

    private final MemoryScope scope;
    private final String messageId;
    private final String response;
    private final Map<String, String> additionalInfo;

    public InteractionUpdateRequest(MemoryScope scope, String messageId, String response,
                                    Map<String, String> additionalInfo) {
        this.scope = scope;
        this.messageId = messageId;
        this.response = response;
        this.additionalInfo = additionalInfo == null ? Map.of() : additionalInfo;
    }

    public InteractionUpdateRequest(StreamInput in) throws IOException {
        super(in);
        this.scope = in.readOptionalWriteable(MemoryScope::new);
        this.messageId = in.readOptionalString();
        this.response = in.readOptionalString();
        this.additionalInfo = in.readMapOfStrings();
    }

    public MemoryScope scope() {
        return scope;
    }

    public String messageId() {
        return messageId;
    }

    public String response() {
        return response;
    }

    public Map<String, String> additionalInfo() {
        return additionalInfo;
    }

    @Override
    public ActionRequestValidationException validate() {
        return ConversationRequests.requireId("message_id", messageId);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalWriteable(scope);
        out.writeOptionalString(messageId);
        out.writeOptionalString(response);
        out.writeMapOfStrings(additionalInfo);
    }
}
