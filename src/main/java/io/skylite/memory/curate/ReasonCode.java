/*
 * The reason codes a curation decision carries: why an operation was accepted, rewritten or
 * refused.
 */
package io.skylite.memory.curate;

import java.util.Locale;

/** Why a curation decision came out as it did; rendered and stored in lower-case wire form. */
public enum ReasonCode {
    /** The operation is applied. */
    ACCEPTED,
    /** A pinned memory changes because the user said so explicitly in the exchange. */
    EXPLICIT,
    /** Several incoming facts were folded into one memory. */
    MERGED,
    /** A held memory is replaced by a more precise statement of the same fact. */
    REFINED,
    /** A held memory is replaced or removed because a fact states that it changed. */
    CHANGED,
    /** Not a readable operation (or a model reply without one). */
    MALFORMED,
    /** The id is not among the memories held for this scope. */
    UNKNOWN_ID,
    /** The kind is not one of the profile's kinds. */
    UNKNOWN_KIND,
    /** A pinned memory may change only on the user's explicit word. */
    PINNED,
    /** The text is already held, or proposed twice in one pass. */
    DUPLICATE,
    /** An update that changes nothing. */
    UNCHANGED,
    /** Advice or an instruction, not a fact. */
    ADVICE,
    /** A second operation on a memory already changed in this pass. */
    CONFLICT,
    /** The facts are older evidence than what is held; held memories win. */
    OLDER,
    /** Already reflected by a held memory or a more precise fact. */
    COVERED,
    /** A learn rollup memory written or revised. */
    ROLLUP,
    /** A one-off memory folded into a learn rollup. */
    FOLDED;

    /** The lower-case wire name, e.g. {@code unknown_id}. */
    public String toWire() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Reads a wire name back; IllegalArgumentException on an unknown one. */
    public static ReasonCode fromWire(String wire) {
        if (wire == null) {
            throw new IllegalArgumentException("reason code is null");
        }
        return valueOf(wire.trim().toUpperCase(Locale.ROOT));
    }
}
