/*
 * Response carrying one conversation row.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionResponse;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.memory.model.ConversationMetaView;

import java.io.IOException;

/** One conversation, rendered as {@code {conversation_id, <scope>, name, application_type, additional_info, ...}}. */
public class ConversationResponse extends ActionResponse implements ToXContentObject {

    /**
     * Not null-checked here; a null view would throw a NullPointerException in writeTo or
     * toXContent.
     */
    private final ConversationMetaView conversation;

    public ConversationResponse(ConversationMetaView conversation) {
        this.conversation = conversation;
    }

    public ConversationResponse(StreamInput in) throws IOException {
        super(in);
        // The view is read with no presence flag, so writeTo must always write one; a response
        // without a conversation cannot cross the wire.
        this.conversation = new ConversationMetaView(in);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        conversation.writeTo(out);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        // No wrapper object is added: the rendered body is exactly the view's public object.
        return conversation.toPublicXContent(builder);
    }
}
