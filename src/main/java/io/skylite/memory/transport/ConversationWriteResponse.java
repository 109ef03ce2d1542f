/*
 * Response of the conversation and message writes: the id written and what happened to it.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionResponse;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;

/**
 * Renders {@code {<idField>: id, "result": result}}, e.g. {@code {"conversation_id": "…", "result": "created"}}
 * or {@code {"message_id": "…", "result": "updated"}}.
 */
public class ConversationWriteResponse extends ActionResponse implements ToXContentObject {

    private final String idField;
    private final String id;
    private final String result;

    public ConversationWriteResponse(String idField, String id, String result) {
        this.idField = idField;
        this.id = id;
        this.result = result;
    }

    public ConversationWriteResponse(StreamInput in) throws IOException {
        super(in);
        this.idField = in.readString();
        this.id = in.readString();
        this.result = in.readString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeString(idField);
        out.writeString(id);
        out.writeString(result);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        return builder.startObject().field(idField, id).field("result", result).endObject();
    }
}
