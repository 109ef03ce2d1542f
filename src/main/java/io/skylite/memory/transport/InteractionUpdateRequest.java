/*
 * Request to change a message's response and/or additional info.
 */
package io.skylite.memory.transport;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.memory.model.MemoryScope;

import java.io.IOException;
import java.util.Map;

/** Updates a message: a null response keeps the old one, an empty additional info keeps the old one. */
public class InteractionUpdateRequest extends ScopedIdRequest {

    private final String response;
    private final Map<String, String> additionalInfo;

    public InteractionUpdateRequest(MemoryScope scope, String messageId, String response,
                                    Map<String, String> additionalInfo) {
        super(scope, messageId, "message_id");
        this.response = response;
        this.additionalInfo = additionalInfo == null ? Map.of() : additionalInfo;
    }

    public InteractionUpdateRequest(StreamInput in) throws IOException {
        super(in, "message_id");
        this.response = in.readOptionalString();
        this.additionalInfo = in.readMapOfStrings();
    }

    public String response() {
        return response;
    }

    public Map<String, String> additionalInfo() {
        return additionalInfo;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalString(response);
        out.writeMapOfStrings(additionalInfo);
    }
}
