/*
 * Keeps generation on the rails: sets a conversation's goal and constraints (embedded with the scope's
 * model and persisted in the org's anchors index as an AnchorState), and scores a response against them.
 * A check loads the scope's anchors, embeds what is new in one batch, applies it, evaluates the response,
 * folds an on-topic response into the running centroid, writes the anchors back when they changed, and
 * answers a DriftOutcome whose corrective texts are the goal/constraint texts the signal named.
 */
package io.obronor.memory.service;

import io.obronor.memory.index.MemoryIndices;
import io.skylite.common.action.ActionListener;
import io.skylite.core.xcontent.MediaTypeRegistry;
import io.skylite.memory.drift.Anchor;
import io.skylite.memory.drift.DriftSignal;
import io.skylite.memory.model.MemoryScope;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Drift rails: per-scope goal and constraint anchors and the drift check against them. */
public final class RailsService {

    private static final Logger logger = LogManager.getLogger(RailsService.class);

    private final MemoryStore store;
    private final EncoderRegistry encoders;

    public RailsService(MemoryStore store, EncoderRegistry encoders) {
        this.store = store;
        this.encoders = encoders;
    }

    /**
     * Sets the goal (replacing the old one) and adds the constraints when given, then scores
     * {@code response} when given. Without a response the outcome is neutral. The scope's anchors
     * index must exist (see {@link MemoryService#ensureReady}).
     */
    public void check(MemoryScope scope, String goal, List<String> constraints, String response,
                      ActionListener<DriftOutcome> listener) {
        String newGoal = blankToNull(goal);
        String text = blankToNull(response);
        Set<String> newConstraints = new LinkedHashSet<>();
        if (constraints != null) {
            for (String c : constraints) {
                if (blankToNull(c) != null) {
                    newConstraints.add(c.trim());
                }
            }
        }
        if (newGoal == null && newConstraints.isEmpty() && text == null) {
            listener.onResponse(DriftOutcome.neutral());
            return;
        }
        encoders.resolve(scope, ActionListener.wrap(model -> {
            String index = MemoryIndices.anchorsIndexFor(model.org());
            String docId = docId(scope);
            store.getDoc(index, docId, ActionListener.wrap(got -> {
                Map<String, Object> src = got.isExists() ? got.getSourceAsMap() : null;
                check(scope, model, index, docId, src, newGoal, newConstraints, text, listener);
            }, listener::onFailure));
        }, listener::onFailure));
    }

    private void check(MemoryScope scope, ResolvedModel model, String index, String docId, Map<String, Object> src,
                       String newGoal, Set<String> newConstraints, String response,
                       ActionListener<DriftOutcome> listener) {
        AnchorState state = AnchorState.fromSource(scope, src);
        String storedGoal = src == null ? null : (String) src.get("goal_text");
        // The same goal again keeps its anchor (and the centroid that follows it).
        String goal = newGoal != null && newGoal.equals(storedGoal) && state.anchors().goal() != null ? null : newGoal;
        List<String> toAdd = new ArrayList<>();
        if (stale(state, model.dimension())) {
            // Anchors embedded by an earlier model: start over from their texts with the current one.
            logger.info("re-embedding drift anchors of [{}] for model [{}]", docId, model.model());
            state = new AnchorState(scope);
            goal = goal != null ? goal : storedGoal;
            storedGoal = null;
            if (src.get("constraints") instanceof List<?> stored) {
                for (Object o : stored) {
                    if (o instanceof Map<?, ?> m && m.get("text") instanceof String t) {
                        toAdd.add(t);
                    }
                }
            }
        }
        Set<String> held = new LinkedHashSet<>();
        state.anchors().constraints().forEach(a -> held.add(a.id()));
        for (String c : newConstraints) {
            if (held.contains(constraintId(c)) == false && toAdd.contains(c) == false) {
                toAdd.add(c);
            }
        }
        // One batch: [goal?] + constraints + [response?].
        List<String> texts = new ArrayList<>();
        if (goal != null) {
            texts.add(goal);
        }
        texts.addAll(toAdd);
        if (response != null) {
            texts.add(response);
        }
        final AnchorState st = state;
        final String goalText = goal;
        final boolean goalChanged = goal != null && Objects.equals(goal, storedGoal) == false;
        model.encoder().embedBatch(texts, model.usageTag(), ActionListener.wrap(vectors -> {
            int i = 0;
            if (goalText != null) {
                st.setGoal(goalText, vectors.get(i++));
                if (goalChanged) {
                    // The old centroid followed another goal.
                    st.anchors().restoreCentroid(null, 0);
                }
            }
            for (String c : toAdd) {
                st.addConstraint(constraintId(c), c, vectors.get(i++), 1f);
            }
            DriftSignal signal = DriftSignal.onTrack();
            boolean changed = texts.size() > (response == null ? 0 : 1);
            if (response != null) {
                float[] v = vectors.get(i);
                signal = st.anchors().evaluate(v);
                if (signal.verdict() != DriftSignal.Verdict.DRIFT) {
                    st.foldOnTopic(v);
                    changed = true;
                }
            }
            DriftOutcome outcome = new DriftOutcome(signal, st.correctiveTexts(signal.anchorIds()));
            if (changed == false) {
                listener.onResponse(outcome);
                return;
            }
            store.putDoc(index, docId, st.toXContent(MediaTypeRegistry.JSON.contentBuilder()), ActionListener.wrap(
                id -> listener.onResponse(outcome), listener::onFailure));
        }, listener::onFailure));
    }

    /** Whether a stored vector has another dimension than the scope's model. */
    private static boolean stale(AnchorState state, int dimension) {
        Anchor goal = state.anchors().goal();
        if (goal != null && goal.vector().length != dimension) {
            return true;
        }
        for (Anchor c : state.anchors().constraints()) {
            if (c.vector().length != dimension) {
                return true;
            }
        }
        float[] centroid = state.anchors().centroid();
        return centroid != null && centroid.length != dimension;
    }

    /** The anchors document of a scope: one per scope, addressed by its key. */
    static String docId(MemoryScope scope) {
        return "a-" + sha256(scope.key(), 32);
    }

    /** A constraint's stable id, from its text. */
    static String constraintId(String text) {
        return "c-" + sha256(text.trim(), 16);
    }

    private static String sha256(String s, int hexChars) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash, 0, hexChars / 2);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String blankToNull(String s) {
        return s == null || s.isBlank() ? null : s;
    }
}
