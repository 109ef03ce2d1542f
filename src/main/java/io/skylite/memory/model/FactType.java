/*
 * The kind of a long-term memory; the wire value is the lower-case name.
 */
package io.skylite.memory.model;

import java.util.Locale;

/** Classification of a long-term memory. Constant names are hashed into stored ids: keep them stable. */
public enum FactType {
    SEMANTIC,
    PREFERENCE,
    SUMMARY,
    ENTITY,
    ANCHOR;

    /** The stored form, e.g. {@code semantic}. */
    public String toWire() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Parses a stored form; an unknown or null value is an {@link IllegalArgumentException}. */
    public static FactType fromWire(String value) {
        for (FactType t : values()) {
            if (t.toWire().equals(value)) {
                return t;
            }
        }
        throw new IllegalArgumentException("unknown fact_type [" + value + "]; expected one of [semantic, preference, summary, entity, anchor]");
    }
}
