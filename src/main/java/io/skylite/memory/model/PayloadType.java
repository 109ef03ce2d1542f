/*
 * The kind of a working-memory turn; the wire value is the lower-case name.
 */
package io.skylite.memory.model;

import java.util.Locale;

/** What a working-memory row carries. */
public enum PayloadType {
    CONVERSATIONAL,
    TRACE,
    DOCUMENT;

    public String toWire() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Parses a stored form; an unknown or null value is an {@link IllegalArgumentException}. */
    public static PayloadType fromWire(String value) {
        for (PayloadType t : values()) {
            if (t.toWire().equals(value)) {
                return t;
            }
        }
        throw new IllegalArgumentException("unknown payload_type [" + value + "]");
    }
}
