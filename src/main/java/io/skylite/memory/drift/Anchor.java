/*
 * One drift anchor of a conversation: the goal or a pinned constraint, as an embedding with a
 * weight.
 */
package io.skylite.memory.drift;

/**
 * A drift anchor. {@code weight} orders slipped constraints when a signal names them.
 */
public record Anchor(String id, Kind kind, float[] vector, float weight) {

    /** What an anchor stands for. */
    public enum Kind {
        GOAL,
        CONSTRAINT
    }

    /** An anchor of weight 1. */
    public static Anchor of(String id, Kind kind, float[] vector) {
        return new Anchor(id, kind, vector, 1f);
    }
}
