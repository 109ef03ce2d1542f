/*
 * Request to append a message (or a trace of one) to a conversation.
 */
package io.skylite.memory.transport;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.memory.model.MemoryScope;

import java.io.IOException;
import java.util.Map;

/** A message of a conversation; a trace carries its parent message id and a trace number. */
public class InteractionCreateRequest extends ScopedIdRequest {

    /**
     * Each text field may be null, since each is written and read as an optional string.
     */
    private final String input;
    private final String promptTemplate;
    private final String response;
    private final String origin;
    private final Map<String, String> additionalInfo;
    private final String parentInteractionId;
    /**
     * A boxed Integer so that an absent trace number stays null rather than zero.
     */
    private final Integer traceNumber;

    public InteractionCreateRequest(MemoryScope scope, String conversationId, String input, String promptTemplate,
                                    String response, String origin, Map<String, String> additionalInfo,
                                    String parentInteractionId, Integer traceNumber) {
        // The field name conversation_id is also passed by the stream constructor; both paths must
        // give the same name.
        super(scope, conversationId, "conversation_id");
        this.input = input;
        this.promptTemplate = promptTemplate;
        this.response = response;
        this.origin = origin;
        // Null becomes an empty map so writeTo can pass it to writeMapOfStrings; a non-null map is
        // kept as passed, not copied.
        this.additionalInfo = additionalInfo == null ? Map.of() : additionalInfo;
        this.parentInteractionId = parentInteractionId;
        this.traceNumber = traceNumber;
    }

    public InteractionCreateRequest(StreamInput in) throws IOException {
        // Reads the parent's fields first, then these seven in exactly the order writeTo writes
        // them.
        super(in, "conversation_id");
        this.input = in.readOptionalString();
        this.promptTemplate = in.readOptionalString();
        this.response = in.readOptionalString();
        this.origin = in.readOptionalString();
        this.additionalInfo = in.readMapOfStrings();
        this.parentInteractionId = in.readOptionalString();
        // readOptionalInt returns null when writeOptionalInt wrote null, so a missing trace number
        // is not turned into 0.
        this.traceNumber = in.readOptionalInt();
    }

    public String input() {
        return input;
    }

    public String promptTemplate() {
        return promptTemplate;
    }

    public String response() {
        return response;
    }

    public String origin() {
        return origin;
    }

    public Map<String, String> additionalInfo() {
        return additionalInfo;
    }

    public String parentInteractionId() {
        return parentInteractionId;
    }

    public Integer traceNumber() {
        return traceNumber;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // The parent must write first to match super(in, ...) in the stream constructor; the
        // fields below then follow the order the constructor reads them.
        super.writeTo(out);
        out.writeOptionalString(input);
        out.writeOptionalString(promptTemplate);
        out.writeOptionalString(response);
        out.writeOptionalString(origin);
        out.writeMapOfStrings(additionalInfo);
        out.writeOptionalString(parentInteractionId);
        out.writeOptionalInt(traceNumber);
    }
}
