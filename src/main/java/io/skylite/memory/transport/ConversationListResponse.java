/*
 * Response carrying a page of conversation rows (list and search).
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionResponse;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.memory.model.ConversationMetaView;

import java.io.IOException;
import java.util.List;

/** Conversations, rendered as {@code {"conversations": [...]}}, most recently updated first. */
public class ConversationListResponse extends ActionResponse implements ToXContentObject {

    private final List<ConversationMetaView> conversations;

    public ConversationListResponse(List<ConversationMetaView> conversations) {
        // List.copyOf makes an unmodifiable copy and throws a NullPointerException for a null list
        // or a null element, so callers pass an empty list when there are no rows.
        this.conversations = List.copyOf(conversations);
    }

    public ConversationListResponse(StreamInput in) throws IOException {
        super(in);
        // Each row is read through ConversationMetaView's stream constructor, in the order writeTo
        // wrote the list.
        this.conversations = in.readList(ConversationMetaView::new);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeList(conversations);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject().startArray("conversations");
        for (ConversationMetaView v : conversations) {
            // Each view writes its own public object into the open array; rows keep the list's
            // order, so any sorting must be done before the response is built.
            v.toPublicXContent(builder);
        }
        return builder.endArray().endObject();
    }
}
