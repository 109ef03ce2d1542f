/*
 * One working-memory (short-term transcript) row: a turn or a trace of a turn. toXContent writes the
 * stored document (scope fields, role, content, payload_type, tags, parent_id, trace_number,
 * created_time); fromSource reads it back.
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

/** A working-memory turn; a null id lets the index assign one. */
public record WorkingRecord(
    String id,
    MemoryScope scope,
    String role,
    String content,
    PayloadType payloadType,
    Map<String, String> tags,
    String parentId,
    Integer traceNumber,
    Instant createdTime
) implements Writeable, ToXContentObject {

    /** Null tags become empty; the time is truncated to milliseconds, as stored. */
    public WorkingRecord {
        tags = Sources.copy(tags);
        createdTime = Sources.millis(createdTime);
    }

    public WorkingRecord(StreamInput in) throws IOException {
        this(in.readOptionalString(), in.readOptionalWriteable(MemoryScope::new), in.readOptionalString(),
            in.readOptionalString(), Sources.readEnum(in, PayloadType.class), in.readMapOfStrings(),
            in.readOptionalString(), in.readOptionalInt(), Sources.readInstant(in));
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeOptionalString(id);
        out.writeOptionalWriteable(scope);
        out.writeOptionalString(role);
        out.writeOptionalString(content);
        Sources.writeEnum(out, payloadType);
        out.writeMapOfStrings(tags);
        out.writeOptionalString(parentId);
        out.writeOptionalInt(traceNumber);
        Sources.writeInstant(out, createdTime);
    }

    /** The stored document. */
    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject();
        writeFields(builder);
        return builder.endObject();
    }

    /** The row as a response object: the id and the stored fields. */
    public XContentBuilder toPublicXContent(XContentBuilder builder) throws IOException {
        builder.startObject();
        Sources.field(builder, "id", id);
        writeFields(builder);
        return builder.endObject();
    }

    private void writeFields(XContentBuilder b) throws IOException {
        Sources.scope(b, scope);
        Sources.field(b, "role", role);
        Sources.field(b, "content", content);
        if (payloadType != null) {
            b.field("payload_type", payloadType.toWire());
        }
        b.field("tags").map(tags);
        Sources.field(b, "parent_id", parentId);
        if (traceNumber != null) {
            b.field("trace_number", traceNumber.intValue());
        }
        Sources.field(b, "created_time", createdTime);
    }

    public static WorkingRecord fromSource(String id, Map<String, Object> src) {
        return new WorkingRecord(id, MemoryScope.fromSource(src), Sources.str(src.get("role")),
            Sources.str(src.get("content")), Sources.parse(src.get("payload_type"), PayloadType::fromWire),
            Sources.stringMap(src.get("tags")),
            Sources.str(src.get("parent_id")), Sources.integer(src.get("trace_number")),
            Sources.instant(src.get("created_time")));
    }
}
