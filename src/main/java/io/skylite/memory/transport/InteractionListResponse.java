/*
 * Response carrying a page of message rows (list, traces and search).
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionResponse;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.memory.model.MessageRecord;

import java.io.IOException;
import java.util.List;

/** Messages, rendered as {@code {"messages": [...]}}, in the order the store returned them. */
public class InteractionListResponse extends ActionResponse implements ToXContentObject {

    /**
     * Unmodifiable snapshot of the rows in the order the caller gave them, so later changes to the
     * caller's list do not show here.
     */
    private final List<MessageRecord> messages;

    /**
     * List.copyOf throws NullPointerException on a null list or a null row; unlike the audit
     * response, there is no mapping from null to empty.
     */
    public InteractionListResponse(List<MessageRecord> messages) {
        this.messages = List.copyOf(messages);
    }

    /**
     * Reads in the same order writeTo writes: the base response fields first, then the row list,
     * each row rebuilt by MessageRecord's stream constructor.
     */
    public InteractionListResponse(StreamInput in) throws IOException {
        super(in);
        this.messages = in.readList(MessageRecord::new);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeList(messages);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        // Each row writes its own public form into the open array, so an empty page renders as
        // {"messages": []}.
        builder.startObject().startArray("messages");
        for (MessageRecord m : messages) {
            m.toPublicXContent(builder);
        }
        return builder.endArray().endObject();
    }
}
