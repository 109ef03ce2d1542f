/* Stand-in for the host engine's Writeable: a value with a binary wire form. */
package io.skylite.core.common.io.stream;

import java.io.IOException;

/** Writes itself to a {@link StreamOutput}; a {@link Reader} reads it back. */
public interface Writeable {

    void writeTo(StreamOutput out) throws IOException;

    /** Reads a value written by {@link #writeTo}; {@code X::new} on a {@code (StreamInput)} constructor. */
    @FunctionalInterface
    interface Reader<V> {
        V read(StreamInput in) throws IOException;
    }

    /** Writes one value. */
    @FunctionalInterface
    interface Writer<V> {
        void write(StreamOutput out, V value) throws IOException;
    }
}
