/*
 * One durable conversation message (an interaction or one of its traces). The conversation id is the
 * scope's session; it is also stored as session_id, which the conversation delete filters on.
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

/** A stored conversation message; a null id lets the index assign one. */
public record MessageRecord(
    String id,
    MemoryScope scope,
    String input,
    String promptTemplate,
    String response,
    String origin,
    Map<String, String> additionalInfo,
    String parentInteractionId,
    Integer traceNumber,
    Instant createdTime
) implements Writeable, ToXContentObject {

    /** Null additional info becomes empty; the time is truncated to milliseconds, as stored. */
    public MessageRecord {
        additionalInfo = Sources.copy(additionalInfo);
        createdTime = Sources.millis(createdTime);
    }

    public MessageRecord(StreamInput in) throws IOException {
        this(in.readOptionalString(), in.readOptionalWriteable(MemoryScope::new), in.readOptionalString(),
            in.readOptionalString(), in.readOptionalString(), in.readOptionalString(), in.readMapOfStrings(),
            in.readOptionalString(), in.readOptionalInt(), Sources.readInstant(in));
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeOptionalString(id);
        out.writeOptionalWriteable(scope);
        out.writeOptionalString(input);
        out.writeOptionalString(promptTemplate);
        out.writeOptionalString(response);
        out.writeOptionalString(origin);
        out.writeMapOfStrings(additionalInfo);
        out.writeOptionalString(parentInteractionId);
        out.writeOptionalInt(traceNumber);
        Sources.writeInstant(out, createdTime);
    }

    /** The conversation this message belongs to (the scope's session). */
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

    /** The message as a response object: message_id, conversation_id and the stored fields. */
    public XContentBuilder toPublicXContent(XContentBuilder builder) throws IOException {
        builder.startObject();
        Sources.field(builder, "message_id", id);
        Sources.field(builder, "conversation_id", conversationId());
        writeFields(builder);
        return builder.endObject();
    }

    private void writeFields(XContentBuilder b) throws IOException {
        Sources.scope(b, scope);
        Sources.field(b, "session_id", conversationId());
        Sources.field(b, "input", input);
        Sources.field(b, "prompt_template", promptTemplate);
        Sources.field(b, "response", response);
        Sources.field(b, "origin", origin);
        b.field("additional_info").map(additionalInfo);
        Sources.field(b, "parent_interaction_id", parentInteractionId);
        if (traceNumber != null) {
            b.field("trace_number", traceNumber.intValue());
        }
        Sources.field(b, "created_time", createdTime);
    }

    /** Reads a stored document; a document without a session field takes its session from session_id. */
    public static MessageRecord fromSource(String id, Map<String, Object> src) {
        MemoryScope scope = MemoryScope.fromSource(src);
        if (scope.session() == null && src.get("session_id") instanceof String sid) {
            scope = scope.withSession(sid);
        }
        return new MessageRecord(id, scope, Sources.str(src.get("input")), Sources.str(src.get("prompt_template")),
            Sources.str(src.get("response")), Sources.str(src.get("origin")),
            Sources.stringMap(src.get("additional_info")), Sources.str(src.get("parent_interaction_id")),
            Sources.integer(src.get("trace_number")), Sources.instant(src.get("created_time")));
    }
}
