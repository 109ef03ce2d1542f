/*
 * One audit-trail row: the operation, its scope and acting user, what it touched, its outcome and an
 * optional note, stamped with an epoch-millis timestamp the audit listing sorts and purges on.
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

/** An audited memory operation; a null id lets the index assign one. */
public record AuditRecord(
    String id,
    AuditOp op,
    MemoryScope scope,
    String actorUser,
    String targetId,
    long targetCount,
    String outcome,
    String note,
    Instant timestamp
) implements Writeable, ToXContentObject {

    /** The time is truncated to milliseconds, as stored. */
    public AuditRecord {
        timestamp = Sources.millis(timestamp);
    }

    public AuditRecord(StreamInput in) throws IOException {
        this(in.readOptionalString(), Sources.readEnum(in, AuditOp.class), in.readOptionalWriteable(MemoryScope::new),
            in.readOptionalString(), in.readOptionalString(), in.readLong(), in.readOptionalString(),
            in.readOptionalString(), Sources.readInstant(in));
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeOptionalString(id);
        Sources.writeEnum(out, op);
        out.writeOptionalWriteable(scope);
        out.writeOptionalString(actorUser);
        out.writeOptionalString(targetId);
        out.writeLong(targetCount);
        out.writeOptionalString(outcome);
        out.writeOptionalString(note);
        Sources.writeInstant(out, timestamp);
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
        if (op != null) {
            b.field("op", op.toWire());
        }
        Sources.scope(b, scope);
        Sources.field(b, "actor_user", actorUser);
        Sources.field(b, "target_id", targetId);
        b.field("target_count", targetCount);
        Sources.field(b, "outcome", outcome);
        Sources.field(b, "note", note);
        Sources.field(b, "timestamp", timestamp);
    }

    public static AuditRecord fromSource(String id, Map<String, Object> src) {
        return new AuditRecord(id, Sources.parse(src.get("op"), AuditOp::fromWire), MemoryScope.fromSource(src),
            Sources.str(src.get("actor_user")), Sources.str(src.get("target_id")), src.get("target_count") instanceof Number n ? n.longValue() : 0L,
            Sources.str(src.get("outcome")), Sources.str(src.get("note")), Sources.instant(src.get("timestamp")));
    }
}
