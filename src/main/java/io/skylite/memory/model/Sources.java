/*
 * Shared readers and writers of the model records: stored documents, the wire and the rendering.
 */
package io.skylite.memory.model;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Helpers the model records share; not part of the model's API. */
final class Sources {

    private Sources() {}

    static String str(Object o) {
        return o == null ? null : o.toString();
    }

    /** Epoch millis (a number or a numeric string) to an instant; anything else is null. */
    static Instant instant(Object o) {
        if (o instanceof Number n) {
            return Instant.ofEpochMilli(n.longValue());
        }
        if (o instanceof String s && !s.isBlank()) {
            try {
                return Instant.ofEpochMilli(Long.parseLong(s.trim()));
            } catch (NumberFormatException e) {
                return Instant.parse(s.trim());
            }
        }
        return null;
    }

    static Integer integer(Object o) {
        return o instanceof Number n ? Integer.valueOf(n.intValue()) : null;
    }

    /** An object of scalars to a string map (null values kept); anything else is an empty map. */
    static Map<String, String> stringMap(Object o) {
        Map<String, String> out = new LinkedHashMap<>();
        if (o instanceof Map<?, ?> m) {
            m.forEach((k, v) -> out.put(String.valueOf(k), v == null ? null : v.toString()));
        }
        return out;
    }

    static List<String> stringList(Object o) {
        List<String> out = new ArrayList<>();
        if (o instanceof List<?> l) {
            for (Object e : l) {
                if (e != null) {
                    out.add(e.toString());
                }
            }
        }
        return out;
    }

    /** A copy of {@code m} that keeps the entry order; null becomes empty. */
    static Map<String, String> copy(Map<String, String> m) {
        return m == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(m));
    }

    static void field(XContentBuilder b, String name, String value) throws IOException {
        if (value != null) {
            b.field(name, value);
        }
    }

    static void field(XContentBuilder b, String name, Instant value) throws IOException {
        if (value != null) {
            b.field(name, value.toEpochMilli());
        }
    }

    static void scope(XContentBuilder b, MemoryScope scope) throws IOException {
        if (scope != null) {
            for (Map.Entry<String, String> e : scope.presentFields().entrySet()) {
                b.field(e.getKey(), e.getValue());
            }
        }
    }

    static void writeInstant(StreamOutput out, Instant i) throws IOException {
        out.writeBoolean(i != null);
        if (i != null) {
            out.writeLong(i.toEpochMilli());
        }
    }

    static Instant readInstant(StreamInput in) throws IOException {
        return in.readBoolean() ? Instant.ofEpochMilli(in.readLong()) : null;
    }

    static Instant millis(Instant i) {
        return i == null ? null : i.truncatedTo(ChronoUnit.MILLIS);
    }

    /** A stored value read with {@code fromWire}; a missing or unknown value is null. */
    static <T> T parse(Object o, Function<String, T> fromWire) {
        try {
            return o instanceof String s ? fromWire.apply(s) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static void writeEnum(StreamOutput out, Enum<?> e) throws IOException {
        out.writeOptionalString(e == null ? null : e.name());
    }

    static <E extends Enum<E>> E readEnum(StreamInput in, Class<E> type) throws IOException {
        String name = in.readOptionalString();
        return name == null ? null : Enum.valueOf(type, name);
    }
}
