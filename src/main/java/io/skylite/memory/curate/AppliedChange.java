/*
 * One change that actually landed in memory during a curation (or learn) pass, with before and
 * after text.
 */
package io.skylite.memory.curate;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.common.io.stream.Writeable;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.List;

/**
 * {@code id} is the memory written (or removed, for a delete); {@code replaces} the memory an update
 * retired; {@code before}/{@code after} the old and new text; {@code codes} the decision's reason codes.
 */
public record AppliedChange(CurateOp.Type op, String id, String replaces, String before, String after, String kind,
                            boolean pinned, List<ReasonCode> codes) implements Writeable, ToXContentObject {

    public AppliedChange {
        codes = codes == null ? List.of() : List.copyOf(codes);
    }

    public AppliedChange(StreamInput in) throws IOException {
        this(CurateOp.Type.valueOf(in.readString()), in.readOptionalString(), in.readOptionalString(),
            in.readOptionalString(), in.readOptionalString(), in.readOptionalString(), in.readBoolean(),
            in.readStringList().stream().map(ReasonCode::fromWire).toList());
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(op.name());
        out.writeOptionalString(id);
        out.writeOptionalString(replaces);
        out.writeOptionalString(before);
        out.writeOptionalString(after);
        out.writeOptionalString(kind);
        out.writeBoolean(pinned);
        out.writeStringCollection(codes.stream().map(ReasonCode::toWire).toList());
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject();
        builder.field("op", op.toWire());
        if (id != null) {
            builder.field("id", id);
        }
        if (replaces != null) {
            builder.field("replaces", replaces);
        }
        if (before != null) {
            builder.field("before", before);
        }
        if (after != null) {
            builder.field("after", after);
        }
        if (kind != null) {
            builder.field("kind", kind);
        }
        builder.field("pinned", pinned);
        builder.field("codes", codes.stream().map(ReasonCode::toWire).toList());
        return builder.endObject();
    }
}
