/* Stand-in for the host engine's StreamInput: reads what StreamOutput wrote. */
package io.skylite.core.common.io.stream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reads the wire form of {@link StreamOutput}. */
public class StreamInput {
    private final DataInputStream in;

    public StreamInput(byte[] bytes) {
        this.in = new DataInputStream(new ByteArrayInputStream(bytes));
    }

    public byte readByte() throws IOException {
        return in.readByte();
    }

    public boolean readBoolean() throws IOException {
        return in.readBoolean();
    }

    public int readInt() throws IOException {
        return in.readInt();
    }

    public int readVInt() throws IOException {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = in.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public long readLong() throws IOException {
        return in.readLong();
    }

    public float readFloat() throws IOException {
        return in.readFloat();
    }

    public double readDouble() throws IOException {
        return in.readDouble();
    }

    public String readString() throws IOException {
        return in.readUTF();
    }

    public String readOptionalString() throws IOException {
        return readBoolean() ? readString() : null;
    }

    public Integer readOptionalInt() throws IOException {
        return readBoolean() ? readInt() : null;
    }

    public Double readOptionalDouble() throws IOException {
        return readBoolean() ? readDouble() : null;
    }

    public float[] readFloatArray() throws IOException {
        float[] a = new float[readVInt()];
        for (int i = 0; i < a.length; i++) a[i] = readFloat();
        return a;
    }

    public <T> List<T> readList(Writeable.Reader<T> reader) throws IOException {
        int n = readVInt();
        List<T> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) list.add(reader.read(this));
        return list;
    }

    public List<String> readStringList() throws IOException {
        return readList(StreamInput::readString);
    }

    public <T> T readOptionalWriteable(Writeable.Reader<T> reader) throws IOException {
        return readBoolean() ? reader.read(this) : null;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> readMap() throws IOException {
        return (Map<String, Object>) readGenericValue();
    }

    public Map<String, String> readMapOfStrings() throws IOException {
        int n = readVInt();
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) map.put(readString(), readOptionalString());
        return map;
    }

    public Object readGenericValue() throws IOException {
        byte type = readByte();
        switch (type) {
            case 0: return null;
            case 1: return readString();
            case 2: return readBoolean();
            case 3: return readInt();
            case 4: return readLong();
            case 5: return readFloat();
            case 6: return readDouble();
            case 7: {
                int n = readVInt();
                List<Object> l = new ArrayList<>(n);
                for (int i = 0; i < n; i++) l.add(readGenericValue());
                return l;
            }
            case 8: {
                int n = readVInt();
                Map<String, Object> m = new LinkedHashMap<>();
                for (int i = 0; i < n; i++) m.put(readString(), readGenericValue());
                return m;
            }
            default: throw new IOException("unknown generic type " + type);
        }
    }
}
