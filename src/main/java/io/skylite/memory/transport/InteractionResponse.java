/*
 * Response carrying one message row.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionResponse;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.memory.model.MessageRecord;

import java.io.IOException;

/** One message, rendered as {@code {message_id, conversation_id, input, response, ...}}. */
public class InteractionResponse extends ActionResponse implements ToXContentObject {

    /**
     * The single row, stored as given with no null check, so a null message fails only later in
     * writeTo or toXContent.
     */
    private final MessageRecord message;

    public InteractionResponse(MessageRecord message) {
        this.message = message;
    }

    /**
     * Reads in writeTo's order: the base response fields first, then the one row.
     */
    public InteractionResponse(StreamInput in) throws IOException {
        super(in);
        this.message = new MessageRecord(in);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        message.writeTo(out);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        // No wrapping object is added here: the row's public form is the whole body, while the
        // list response nests rows under "messages".
        return message.toPublicXContent(builder);
    }
}
