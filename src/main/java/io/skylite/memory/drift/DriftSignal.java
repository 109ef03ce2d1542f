/*
 * The verdict of scoring one response against a conversation's anchors, with the anchors it names.
 */
package io.skylite.memory.drift;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.common.io.stream.Writeable;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * A drift signal: the verdict, a drift score in [0, 1] (0 = on the goal, 1 = unrelated), the ids of the
 * anchors the response slipped from (the goal's id is {@code "goal"}), and a short reason (null on track).
 */
public record DriftSignal(Verdict verdict, double score, List<String> anchorIds, String reason) implements Writeable {

    /** How far a response has left its anchors. */
    public enum Verdict {
        /** Within the anchors. */
        ON_TRACK,
        /** The response is close enough, but the conversation's turns have been moving away from the goal. */
        SLOW_DRIFT,
        /** The response has left the goal (or every constraint, when no goal is set). */
        DRIFT;

        /** Lower-case wire name. */
        public String toWire() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public DriftSignal {
        anchorIds = anchorIds == null ? List.of() : List.copyOf(anchorIds);
    }

    public DriftSignal(StreamInput in) throws IOException {
        this(Verdict.valueOf(in.readString()), in.readDouble(), in.readStringList(), in.readOptionalString());
    }

    /** Nothing to correct. */
    public static DriftSignal onTrack() {
        return new DriftSignal(Verdict.ON_TRACK, 0d, List.of(), null);
    }

    /** Whether the verdict is anything but on track. */
    public boolean drifted() {
        return verdict != Verdict.ON_TRACK;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(verdict.name());
        out.writeDouble(score);
        out.writeStringCollection(anchorIds);
        out.writeOptionalString(reason);
    }
}
