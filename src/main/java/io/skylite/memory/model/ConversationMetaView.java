/*
 * The meta row of a durable conversation. The conversation id is the scope's session and the document
 * id; fromSource puts the document id back into the scope.
 */
package io.skylite.memory.model;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.common.io.stream.Writeable;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.time.Instant;
import java.util.Map;

/** A stored conversation's meta data. */
public record ConversationMetaView(
    MemoryScope scope,
    String name,
    String applicationType,
    Map<String, String> additionalInfo,
    Instant createdTime,
    Instant updatedTime
) implements Writeable, ToXContentObject {

    /** Null additional info becomes empty; times are truncated to milliseconds, as stored. */
    public ConversationMetaView {
        additionalInfo = Sources.copy(additionalInfo);
        createdTime = Sources.millis(createdTime);
        updatedTime = Sources.millis(updatedTime);
    }

    public ConversationMetaView(StreamInput in) throws IOException {
        this(in.readOptionalWriteable(MemoryScope::new), in.readOptionalString(), in.readOptionalString(),
            in.readMapOfStrings(), Sources.readInstant(in), Sources.readInstant(in));
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeOptionalWriteable(scope);
        out.writeOptionalString(name);
        out.writeOptionalString(applicationType);
        out.writeMapOfStrings(additionalInfo);
        Sources.writeInstant(out, createdTime);
        Sources.writeInstant(out, updatedTime);
    }

    /** The conversation id (the scope's session). */
    public String conversationId() {
        return scope == null ? null : scope.session();
    }

    /** The stored document. */
    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject();
        writeFields(builder);
        return builder.endObject();
    }

    /** The conversation as a response object: conversation_id and the stored fields. */
    public XContentBuilder toPublicXContent(XContentBuilder builder) throws IOException {
        builder.startObject();
        Sources.field(builder, "conversation_id", conversationId());
        writeFields(builder);
        return builder.endObject();
    }

    private void writeFields(XContentBuilder b) throws IOException {
        Sources.scope(b, scope);
        Sources.field(b, "name", name);
        Sources.field(b, "application_type", applicationType);
        b.field("additional_info").map(additionalInfo);
        Sources.field(b, "created_time", createdTime);
        Sources.field(b, "updated_time", updatedTime);
    }

    /** Reads a stored document; the document id becomes the scope's session. */
    public static ConversationMetaView fromSource(String id, Map<String, Object> src) {
        return new ConversationMetaView(MemoryScope.fromSource(src).withSession(id), Sources.str(src.get("name")),
            Sources.str(src.get("application_type")), Sources.stringMap(src.get("additional_info")),
            Sources.instant(src.get("created_time")), Sources.instant(src.get("updated_time")));
    }
}
