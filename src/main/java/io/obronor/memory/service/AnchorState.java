package io.obronor.memory.service;

import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.memory.drift.Anchor;
import io.skylite.memory.drift.ConversationAnchors;
import io.skylite.memory.model.MemoryScope;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The persisted form of a conversation's drift-monitor {@link ConversationAnchors}, plus the
 * goal/constraint <em>text</em> needed to render corrective reminders.
 *
 * <p>{@link ConversationAnchors} holds only vectors, but a drift signal must name <em>which</em>
 * constraint slipped so the host model can be re-anchored. So this class keeps the vectors
 * alongside the original texts and serializes both.
 */
public final class AnchorState {

    private final MemoryScope scope;
    private final ConversationAnchors anchors = new ConversationAnchors();

    // Original texts, so a corrective message can echo the goal/constraint back to the host model.
    private String goalText;
    private final Map<String, String> constraintTexts = new LinkedHashMap<>();

    public AnchorState(MemoryScope scope) {
        // A null scope becomes an all-null scope so toXContent can always call presentFields.
        this.scope = scope == null ? new MemoryScope(null, null, null, null, null) : scope;
    }

    public ConversationAnchors anchors() {
        return anchors;
    }

    public MemoryScope scope() {
        return scope;
    }

    public void setGoal(String text, float[] vector) {
        // Calling again replaces both text and vector; the anchor id is always "goal", which
        // correctiveTexts matches on.
        this.goalText = text;
        anchors.goal(Anchor.of("goal", Anchor.Kind.GOAL, vector));
    }

    /**
     * The first text, vector and weight for an id are kept; later duplicates, including repeats in
     * a restored constraints list, are ignored.
     */
    public void addConstraint(String id, String text, float[] vector, float weight) {
        if (constraintTexts.containsKey(id)) {
            return; // stable id => re-adding the same constraint is a no-op
        }
        constraintTexts.put(id, text);
        anchors.addConstraint(new Anchor(id, Anchor.Kind.CONSTRAINT, vector, weight));
    }

    /** Fold a clean on-topic turn's vector into the running centroid (slow-drift tracking). */
    public void foldOnTopic(float[] vector) {
        anchors.foldOnTopic(vector);
    }

    /** Texts for the anchors a signal named, in order. Unknown ids are skipped. */
    public List<String> correctiveTexts(List<String> anchorIds) {
        List<String> out = new ArrayList<>();
        for (String id : anchorIds) {
            // The goal is skipped while its text is unset, so a signal naming it before setGoal
            // adds nothing.
            if ("goal".equals(id) && goalText != null) {
                out.add(goalText);
            } else if (constraintTexts.containsKey(id)) {
                out.add(constraintTexts.get(id));
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ persistence

    public XContentBuilder toXContent(XContentBuilder b) throws IOException {
        b.startObject();
        for (Map.Entry<String, String> e : scope.presentFields().entrySet()) {
            b.field(e.getKey(), e.getValue());
        }
        if (anchors.goal() != null) {
            // goal_text is written whenever a goal vector exists, even when the text is null.
            b.field("goal_text", goalText);
            array(b, "goal_vec", anchors.goal().vector());
        }
        if (anchors.centroid() != null) {
            array(b, "centroid_vec", anchors.centroid());
            b.field("centroid_count", anchors.centroidCount());
        }
        if (anchors.constraints().isEmpty() == false) {
            b.startArray("constraints");
            for (Anchor c : anchors.constraints()) {
                b.startObject();
                b.field("id", c.id());
                // The text comes from the id-keyed map, since each Anchor is built only from id,
                // kind, vector and weight.
                b.field("text", constraintTexts.get(c.id()));
                b.field("weight", c.weight());
                array(b, "vec", c.vector());
                b.endObject();
            }
            b.endArray();
        }
        // Stamped at serialization time, not when an anchor last changed.
        b.field("updated_time", Instant.now().toEpochMilli());
        return b.endObject();
    }

    /** Rebuild from a stored source map. Vectors come back as generic lists. */
    @SuppressWarnings("unchecked")
    public static AnchorState fromSource(MemoryScope scope, Map<String, Object> src) {
        AnchorState st = new AnchorState(scope);
        if (src == null) {
            return st;
        }
        // The goal is restored only when its vector is present; a stored empty vector counts as
        // absent.
        float[] goalVec = floats(src.get("goal_vec"));
        if (goalVec != null) {
            st.setGoal((String) src.get("goal_text"), goalVec);
        }
        float[] centroid = floats(src.get("centroid_vec"));
        if (centroid != null) {
            // A missing or non-numeric count defaults to 1.
            long count = src.get("centroid_count") instanceof Number n ? n.longValue() : 1L;
            st.anchors.restoreCentroid(centroid, count);
        }
        if (src.get("constraints") instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) {
                    Map<String, Object> cm = (Map<String, Object>) m;
                    float[] vec = floats(cm.get("vec"));
                    if (vec != null) {
                        float weight = cm.get("weight") instanceof Number n ? n.floatValue() : 1f;
                        // A missing id becomes the string "null" via String.valueOf; a missing or
                        // non-numeric weight defaults to 1.
                        st.addConstraint(String.valueOf(cm.get("id")), (String) cm.get("text"), vec, weight);
                    }
                }
            }
        }
        return st;
    }

    private static void array(XContentBuilder b, String field, float[] v) throws IOException {
        b.startArray(field);
        for (float f : v) {
            b.value(f);
        }
        b.endArray();
    }

    private static float[] floats(Object o) {
        // Empty lists map to null so callers treat them like a missing field; a non-numeric
        // element throws ClassCastException.
        if (o instanceof List<?> l && l.isEmpty() == false) {
            float[] v = new float[l.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = ((Number) l.get(i)).floatValue();
            }
            return v;
        }
        return null;
    }
}
