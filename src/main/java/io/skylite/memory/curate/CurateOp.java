/*
 * One proposed change to held memory: add a fact, update a held one, or delete a held one.
 */
package io.skylite.memory.curate;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.common.io.stream.Writeable;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.Locale;

/**
 * A curation operation. {@code id} names the held memory an update or delete changes; {@code text} and
 * {@code kind} are the fact an add or update writes; {@code why} is the proposer's reason. Value equality.
 */
public record CurateOp(Type type, String id, String text, String kind, String why) implements Writeable, ToXContentObject {

    /** What an operation does. */
    public enum Type {
        ADD, UPDATE, DELETE;

        /** "add", "update" or "delete". */
        public String toWire() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** The type for a wire name (any case), or null when it names none. */
        public static Type fromWire(String wire) {
            if (wire == null) {
                return null;
            }
            return switch (wire.trim().toLowerCase(Locale.ROOT)) {
                case "add" -> ADD;
                case "update" -> UPDATE;
                case "delete" -> DELETE;
                default -> null;
            };
        }
    }

    /** A new fact. */
    public static CurateOp add(String text, String kind) {
        return new CurateOp(Type.ADD, null, text, kind, null);
    }

    /** A new text (and kind) for held memory {@code id}. */
    public static CurateOp update(String id, String text, String kind, String why) {
        return new CurateOp(Type.UPDATE, id, text, kind, why);
    }

    /** Removes held memory {@code id}. */
    public static CurateOp delete(String id, String why) {
        return new CurateOp(Type.DELETE, id, null, null, why);
    }

    public CurateOp(StreamInput in) throws IOException {
        this(Type.valueOf(in.readString()), in.readOptionalString(), in.readOptionalString(), in.readOptionalString(),
            in.readOptionalString());
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(type.name());
        out.writeOptionalString(id);
        out.writeOptionalString(text);
        out.writeOptionalString(kind);
        out.writeOptionalString(why);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject();
        builder.field("op", type.toWire());
        if (id != null) {
            builder.field("id", id);
        }
        if (text != null) {
            builder.field("text", text);
        }
        if (kind != null) {
            builder.field("kind", kind);
        }
        if (why != null) {
            builder.field("why", why);
        }
        return builder.endObject();
    }
}
