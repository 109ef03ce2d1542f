/* Stand-in for the host engine's XContentBuilder: writes JSON through Jackson. */
package io.skylite.core.xcontent;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.Closeable;
import java.io.IOException;
import java.io.StringWriter;
import java.time.Instant;
import java.util.Map;

/** A JSON writer; {@link #toString()} returns the JSON written so far (flushed). */
public class XContentBuilder implements Closeable {
    private static final JsonFactory FACTORY = new JsonFactory();
    private final StringWriter writer = new StringWriter();
    private final JsonGenerator gen;

    public XContentBuilder() throws IOException {
        this.gen = FACTORY.createGenerator(writer);
    }

    public XContentBuilder startObject() throws IOException {
        gen.writeStartObject();
        return this;
    }

    public XContentBuilder startObject(String name) throws IOException {
        gen.writeFieldName(name);
        return startObject();
    }

    public XContentBuilder endObject() throws IOException {
        gen.writeEndObject();
        return this;
    }

    public XContentBuilder startArray(String name) throws IOException {
        gen.writeFieldName(name);
        gen.writeStartArray();
        return this;
    }

    public XContentBuilder endArray() throws IOException {
        gen.writeEndArray();
        return this;
    }

    /** Writes a field name; the value follows. */
    public XContentBuilder field(String name) throws IOException {
        gen.writeFieldName(name);
        return this;
    }

    /** A field with any value {@link #value(Object)} writes. */
    public XContentBuilder field(String name, Object value) throws IOException {
        return field(name).value(value);
    }

    public XContentBuilder array(String name, float[] values) throws IOException {
        return field(name, values);
    }

    public XContentBuilder array(String name, String... values) throws IOException {
        return field(name, values);
    }

    /**
     * Any value: null, strings, numbers (a float as written), booleans, enums (name), Instants (epoch millis),
     * ToXContent, float arrays, maps and iterables, nested.
     */
    public XContentBuilder value(Object v) throws IOException {
        if (v == null) {
            gen.writeNull();
        } else if (v instanceof String s) {
            gen.writeString(s);
        } else if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
            gen.writeNumber(((Number) v).longValue());
        } else if (v instanceof Float f) {
            gen.writeNumber(f);
        } else if (v instanceof Number n) {
            gen.writeNumber(n.doubleValue());
        } else if (v instanceof Boolean b) {
            gen.writeBoolean(b);
        } else if (v instanceof ToXContent t) {
            t.toXContent(this, ToXContent.EMPTY_PARAMS);
        } else if (v instanceof Map<?, ?> m) {
            map(m);
        } else if (v instanceof Iterable<?> it) {
            gen.writeStartArray();
            for (Object o : it) value(o);
            gen.writeEndArray();
        } else if (v instanceof Object[] arr) {
            gen.writeStartArray();
            for (Object o : arr) value(o);
            gen.writeEndArray();
        } else if (v instanceof float[] f) {
            gen.writeStartArray();
            for (float x : f) gen.writeNumber(x);
            gen.writeEndArray();
        } else if (v instanceof Instant i) {
            gen.writeNumber(i.toEpochMilli());
        } else if (v instanceof Enum<?> e) {
            gen.writeString(e.name());
        } else {
            gen.writeString(v.toString());
        }
        return this;
    }

    /** Writes a map as a JSON object. */
    public XContentBuilder map(Map<?, ?> map) throws IOException {
        gen.writeStartObject();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            gen.writeFieldName(String.valueOf(e.getKey()));
            value(e.getValue());
        }
        gen.writeEndObject();
        return this;
    }

    @Override
    public void close() throws IOException {
        gen.close();
    }

    /** The JSON text written so far. */
    @Override
    public String toString() {
        try {
            gen.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return writer.toString();
    }
}
