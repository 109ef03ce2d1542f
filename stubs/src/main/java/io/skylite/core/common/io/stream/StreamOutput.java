/* Stand-in for the host engine's StreamOutput: a binary writer over a byte buffer. */
package io.skylite.core.common.io.stream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/** Writes the wire form that {@link StreamInput} reads back. */
public class StreamOutput {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    public void writeByte(byte b) throws IOException {
        out.writeByte(b);
    }

    public void writeBoolean(boolean b) throws IOException {
        out.writeBoolean(b);
    }

    public void writeInt(int i) throws IOException {
        out.writeInt(i);
    }

    public void writeVInt(int i) throws IOException {
        while ((i & ~0x7F) != 0) {
            out.writeByte((i & 0x7F) | 0x80);
            i >>>= 7;
        }
        out.writeByte(i);
    }

    public void writeLong(long l) throws IOException {
        out.writeLong(l);
    }

    public void writeFloat(float f) throws IOException {
        out.writeFloat(f);
    }

    public void writeDouble(double d) throws IOException {
        out.writeDouble(d);
    }

    public void writeString(String s) throws IOException {
        out.writeUTF(s);
    }

    public void writeOptionalString(String s) throws IOException {
        writeBoolean(s != null);
        if (s != null) writeString(s);
    }

    public void writeOptionalInt(Integer i) throws IOException {
        writeBoolean(i != null);
        if (i != null) writeInt(i);
    }

    public void writeOptionalDouble(Double d) throws IOException {
        writeBoolean(d != null);
        if (d != null) writeDouble(d);
    }

    public void writeFloatArray(float[] a) throws IOException {
        writeVInt(a.length);
        for (float f : a) writeFloat(f);
    }

    public void writeList(List<? extends Writeable> list) throws IOException {
        writeVInt(list.size());
        for (Writeable w : list) w.writeTo(this);
    }

    public void writeStringCollection(List<String> list) throws IOException {
        writeVInt(list.size());
        for (String s : list) writeString(s);
    }

    public void writeOptionalWriteable(Writeable w) throws IOException {
        writeBoolean(w != null);
        if (w != null) w.writeTo(this);
    }

    public <V> void writeCollection(List<V> list, Writeable.Writer<V> writer) throws IOException {
        writeVInt(list.size());
        for (V v : list) writer.write(this, v);
    }

    /** A map with string keys and generic values. */
    public void writeMap(Map<String, ?> map) throws IOException {
        writeGenericValue(map);
    }

    public void writeMapOfStrings(Map<String, String> map) throws IOException {
        writeVInt(map.size());
        for (Map.Entry<String, String> e : map.entrySet()) {
            writeString(e.getKey());
            writeOptionalString(e.getValue());
        }
    }

    /** null, String, Boolean, Integer, Long, Float, Double, List and Map values, nested. */
    public void writeGenericValue(Object v) throws IOException {
        if (v == null) {
            writeByte((byte) 0);
        } else if (v instanceof String s) {
            writeByte((byte) 1);
            writeString(s);
        } else if (v instanceof Boolean b) {
            writeByte((byte) 2);
            writeBoolean(b);
        } else if (v instanceof Integer i) {
            writeByte((byte) 3);
            writeInt(i);
        } else if (v instanceof Long l) {
            writeByte((byte) 4);
            writeLong(l);
        } else if (v instanceof Float f) {
            writeByte((byte) 5);
            writeFloat(f);
        } else if (v instanceof Double d) {
            writeByte((byte) 6);
            writeDouble(d);
        } else if (v instanceof List<?> l) {
            writeByte((byte) 7);
            writeVInt(l.size());
            for (Object o : l) writeGenericValue(o);
        } else if (v instanceof Map<?, ?> m) {
            writeByte((byte) 8);
            writeVInt(m.size());
            for (Map.Entry<?, ?> e : m.entrySet()) {
                writeString(String.valueOf(e.getKey()));
                writeGenericValue(e.getValue());
            }
        } else {
            throw new IOException("can't write type [" + v.getClass().getName() + "]");
        }
    }
}
