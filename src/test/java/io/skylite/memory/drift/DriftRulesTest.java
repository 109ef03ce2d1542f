/* Drift scoring rules of ConversationAnchors: on track, drift (and which anchors it names), slow drift, no goal. */
package io.skylite.memory.drift;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DriftRulesTest {
    private static final float[] X = {1, 0, 0};
    private static final float[] Y = {0, 1, 0};
    private static final float[] Z = {0, 0, 1};
    /** Cosine 0.3 to X: each such turn passes the topic floor but sits under the slow-drift floor. */
    private static final float[] EDGE = {0.3f, 0.954f, 0};

    private static List<Object> verdict(DriftSignal s) {
        return List.of(s.verdict(), s.anchorIds());
    }

    /** With a goal: on track, drift naming the goal then slipped constraints by weighted shortfall, slow drift after 3 edge turns. */
    @Test
    void goalDecides() {
        ConversationAnchors a = new ConversationAnchors();
        a.goal(Anchor.of("goal", Anchor.Kind.GOAL, X));
        a.addConstraint(new Anchor("light", Anchor.Kind.CONSTRAINT, Z, 1f));
        a.addConstraint(new Anchor("heavy", Anchor.Kind.CONSTRAINT, Z, 3f));
        a.addConstraint(Anchor.of("kept", Anchor.Kind.CONSTRAINT, Y));
        assertEquals(List.of(DriftSignal.Verdict.ON_TRACK, List.of()), verdict(a.evaluate(new float[] {1, 0.2f, 0})));
        assertEquals(List.of(DriftSignal.Verdict.DRIFT, List.of("goal", "heavy", "light")), verdict(a.evaluate(Y)));
        a.foldOnTopic(EDGE);
        a.foldOnTopic(EDGE);
        assertEquals(DriftSignal.Verdict.ON_TRACK, a.evaluate(X).verdict());
        a.foldOnTopic(EDGE);
        assertEquals(List.of(DriftSignal.Verdict.SLOW_DRIFT, List.of("goal")), verdict(a.evaluate(X)));
    }

    /** Without a goal: nothing set is on track, constraints alone drift only when far from all, a ready centroid stands in. */
    @Test
    void withoutGoal() {
        ConversationAnchors a = new ConversationAnchors();
        assertEquals(DriftSignal.Verdict.ON_TRACK, a.evaluate(Y).verdict());
        a.addConstraint(Anchor.of("x", Anchor.Kind.CONSTRAINT, X));
        a.addConstraint(Anchor.of("y", Anchor.Kind.CONSTRAINT, Y));
        assertEquals(DriftSignal.Verdict.ON_TRACK, a.evaluate(Y).verdict());
        assertEquals(List.of(DriftSignal.Verdict.DRIFT, List.of("x", "y")), verdict(a.evaluate(Z)));
        ConversationAnchors turns = new ConversationAnchors();
        for (int i = 0; i < 3; i++) {
            turns.foldOnTopic(X);
        }
        DriftSignal off = turns.evaluate(Z);
        assertEquals(List.of(DriftSignal.Verdict.DRIFT, List.of()), verdict(off));
        assertEquals("response is off topic (similarity 0.00 to the conversation)", off.reason());
    }
}
