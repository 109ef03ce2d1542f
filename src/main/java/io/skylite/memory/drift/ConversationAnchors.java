/*
 * The drift monitor of one conversation: its goal, its pinned constraints and a running centroid of the
 * turns that stayed on topic. evaluate scores a response by cosine similarity against them and names the
 * anchors it slipped from.
 */
package io.skylite.memory.drift;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Goal, constraints and on-topic centroid of a conversation, with the scoring of a response.
 *
 * <p>Scoring: the goal decides (without a goal, a centroid of at least {@link #MIN_CENTROID_TURNS} turns
 * stands in for it). A response whose cosine to it is below {@link #TOPIC_FLOOR} drifts; the signal then
 * names the goal and every constraint whose cosine is below {@link #CONSTRAINT_FLOOR}, the largest
 * weighted shortfall first. A response on topic while the recent on-topic turns (the centroid of unit
 * vectors) average below {@link #SLOW_DRIFT_FLOOR} similarity to the goal is a slow drift naming the goal:
 * each turn passed, but the conversation hugs the edge of its topic. With constraints alone, the
 * response drifts when it is below the constraint floor for all of them. Not thread-safe.
 */
public final class ConversationAnchors {

    /** Cosine to the goal (or centroid) below which a response is off topic. */
    public static final double TOPIC_FLOOR = 0.25;
    /** Cosine to a constraint below which the constraint counts as slipped. */
    public static final double CONSTRAINT_FLOOR = 0.2;
    /** Mean goal similarity of the recent on-topic turns below which the conversation drifts slowly. */
    public static final double SLOW_DRIFT_FLOOR = 0.35;
    /** On-topic turns the centroid needs before it is used. */
    public static final long MIN_CENTROID_TURNS = 3;
    /** The centroid is the plain mean of the first turns, then a moving mean over about this many. */
    public static final long CENTROID_WINDOW = 10;

    private Anchor goal;
    private final List<Anchor> constraints = new ArrayList<>();
    private float[] centroid;
    private long centroidCount;

    /** Sets (or replaces) the goal anchor. */
    public void goal(Anchor goal) {
        this.goal = goal;
    }

    /** The goal anchor, null when unset. */
    public Anchor goal() {
        return goal;
    }

    /** Adds a constraint anchor; an id already held is ignored. */
    public void addConstraint(Anchor constraint) {
        for (Anchor c : constraints) {
            if (c.id().equals(constraint.id())) {
                return;
            }
        }
        constraints.add(constraint);
    }

    /** The constraint anchors, in the order added. */
    public List<Anchor> constraints() {
        return List.copyOf(constraints);
    }

    /** Folds an on-topic turn (unit-normalised) into the running mean of the last {@link #CENTROID_WINDOW} turns or so. */
    public void foldOnTopic(float[] v) {
        float[] unit = unit(v);
        if (centroid == null || centroid.length != unit.length) {
            centroid = unit;
            centroidCount = 1;
            return;
        }
        centroidCount++;
        long n = Math.min(centroidCount, CENTROID_WINDOW);
        for (int i = 0; i < centroid.length; i++) {
            centroid[i] += (unit[i] - centroid[i]) / n;
        }
    }

    /** The running mean of on-topic turns, null before the first. */
    public float[] centroid() {
        return centroid;
    }

    /** How many turns the centroid holds. */
    public long centroidCount() {
        return centroidCount;
    }

    /** Restores a stored centroid. */
    public void restoreCentroid(float[] c, long count) {
        this.centroid = c;
        this.centroidCount = count;
    }

    /** Scores {@code response} (an embedding of the same model as the anchors) against the anchors. */
    public DriftSignal evaluate(float[] response) {
        boolean centroidReady = centroid != null && centroidCount >= MIN_CENTROID_TURNS;
        if (goal == null && constraints.isEmpty() && centroidReady == false) {
            return DriftSignal.onTrack();
        }
        List<String> slipped = slippedConstraints(response);
        if (goal == null && centroidReady == false) {
            double best = -1;
            for (Anchor c : constraints) {
                best = Math.max(best, cosine(response, c.vector()));
            }
            return best < CONSTRAINT_FLOOR
                ? new DriftSignal(DriftSignal.Verdict.DRIFT, distance(best), slipped,
                    String.format(Locale.ROOT, "response is far from every constraint (best similarity %.2f)", best))
                : new DriftSignal(DriftSignal.Verdict.ON_TRACK, distance(best), List.of(), null);
        }
        double topical = cosine(response, goal != null ? goal.vector() : centroid);
        if (topical < TOPIC_FLOOR) {
            List<String> ids = new ArrayList<>();
            if (goal != null) {
                ids.add(goal.id());
            }
            ids.addAll(slipped);
            return new DriftSignal(DriftSignal.Verdict.DRIFT, distance(topical), ids, String.format(Locale.ROOT,
                "response is off topic (similarity %.2f to the %s)", topical, goal != null ? "goal" : "conversation"));
        }
        if (goal != null && centroidReady) {
            // The centroid is a mean of unit vectors, so its projection on the goal is the turns' mean similarity.
            double course = cosine(centroid, goal.vector()) * norm(centroid);
            if (course < SLOW_DRIFT_FLOOR) {
                return new DriftSignal(DriftSignal.Verdict.SLOW_DRIFT, Math.max(distance(topical), distance(course)),
                    List.of(goal.id()), String.format(Locale.ROOT,
                        "recent turns stay only loosely on the goal (mean similarity %.2f)", course));
            }
        }
        return new DriftSignal(DriftSignal.Verdict.ON_TRACK, distance(topical), List.of(), null);
    }

    /** Ids of constraints below the floor, largest weighted shortfall first. */
    private List<String> slippedConstraints(float[] response) {
        record Shortfall(String id, double by) {}
        List<Shortfall> out = new ArrayList<>();
        for (Anchor c : constraints) {
            double sim = cosine(response, c.vector());
            if (sim < CONSTRAINT_FLOOR) {
                out.add(new Shortfall(c.id(), c.weight() * (CONSTRAINT_FLOOR - sim)));
            }
        }
        out.sort(Comparator.comparingDouble(Shortfall::by).reversed());
        return out.stream().map(Shortfall::id).toList();
    }

    /** Cosine similarity; 0 when either vector is zero. Vectors of different lengths are refused. */
    static double cosine(float[] a, float[] b) {
        if (a.length != b.length) {
            throw new IllegalArgumentException(
                "drift anchors and response have different dimensions [" + b.length + "] vs [" + a.length + "]");
        }
        double dot = 0, na = 0, nb = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            na += a[i] * a[i];
            nb += b[i] * b[i];
        }
        return na == 0 || nb == 0 ? 0 : dot / Math.sqrt(na * nb);
    }

    private static double distance(double cosine) {
        return Math.max(0, Math.min(1, 1 - cosine));
    }

    private static double norm(float[] v) {
        double n = 0;
        for (float f : v) {
            n += f * f;
        }
        return Math.sqrt(n);
    }

    private static float[] unit(float[] v) {
        double n = norm(v);
        float[] out = v.clone();
        if (n > 0) {
            for (int i = 0; i < out.length; i++) {
                out[i] = (float) (out[i] / n);
            }
        }
        return out;
    }
}
