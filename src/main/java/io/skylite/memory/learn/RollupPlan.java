/*
 * Plans the rollup memory writes of a window against what is held: a pattern without a memory is
 * added, a changed pattern updates its memory (found by its topic), and learned one-off facts a
 * pattern now states are folded away. A fact a pattern already states is "covered" and kept out of
 * curation. Protected memories are never touched.
 */
package io.skylite.memory.learn;

import io.skylite.memory.curate.CurateOp;
import io.skylite.memory.curate.HeldMemory;
import io.skylite.memory.curate.ReasonCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/** Rollup operations and the covered-fact check. */
public final class RollupPlan {

    /** One planned write: ADD or UPDATE a rollup memory (ROLLUP), or DELETE a folded one (FOLDED). */
    public record Op(CurateOp.Type op, String id, String text, String kind, String topic, ReasonCode code,
                     String why) {}

    private RollupPlan() {}

    /** Why a pattern already states this fact, or null when it does not. */
    public static String covered(LearnProfile profile, Rollups.Result rollups, String text, String kind) {
        final Rollups.Pattern p = covering(rollups, text);
        return p == null ? null : "stated by rollup [" + p.topic() + "]: " + p.text();
    }

    /** The rollup writes that bring held memory in line with the patterns. */
    public static List<Op> ops(LearnProfile profile, Rollups.Result rollups, List<HeldMemory> held,
                               Predicate<HeldMemory> isProtected) {
        final List<Op> ops = new ArrayList<>();
        for (Rollups.Pattern p : rollups.patterns()) {
            final List<HeldMemory> same = held.stream().filter(h -> p.topic().equals(h.topic())).toList();
            final String count = "seen " + (p.past() + p.upcoming()) + " times";
            if (same.isEmpty()) {
                ops.add(new Op(CurateOp.Type.ADD, null, p.text(), profile.rollupKind(), p.topic(), ReasonCode.ROLLUP,
                    count));
                continue;
            }
            final HeldMemory h = same.get(0);
            if (isProtected.test(h) == false && p.text().equals(h.text()) == false) {
                ops.add(new Op(CurateOp.Type.UPDATE, h.id(), p.text(), profile.rollupKind(), p.topic(),
                    ReasonCode.ROLLUP, count + ", was: " + h.text()));
            }
            for (HeldMemory dup : same.subList(1, same.size())) {
                if (isProtected.test(dup) == false) {
                    ops.add(new Op(CurateOp.Type.DELETE, dup.id(), null, dup.kind(), p.topic(),
                        ReasonCode.FOLDED, "a second memory of rollup [" + p.topic() + "]"));
                }
            }
        }
        for (HeldMemory h : held) {
            final boolean rollup = h.topic() != null && h.topic().startsWith(LearnProfile.TOPIC_PREFIX);
            if (rollup || profile.source().equals(h.source()) == false || isProtected.test(h)) {
                continue;
            }
            final Rollups.Pattern p = covering(rollups, h.text());
            if (p != null) {
                ops.add(new Op(CurateOp.Type.DELETE, h.id(), null, h.kind(), p.topic(), ReasonCode.FOLDED,
                    "folded into rollup [" + p.topic() + "]: " + p.text()));
            }
        }
        return ops;
    }

    // A pattern states a fact that names all of its subject's words and one of its days or its type (both
    // when it has no subject).
    private static Rollups.Pattern covering(Rollups.Result rollups, String text) {
        if (text == null) {
            return null;
        }
        final Set<String> words = new HashSet<>(Arrays.asList(Rollups.words(text).split(" ")));
        for (Rollups.Pattern p : rollups.patterns()) {
            final String subject = Rollups.words(p.subject());
            if (subject.isEmpty() == false && words.containsAll(Arrays.asList(subject.split(" "))) == false) {
                continue;
            }
            final boolean typed = words.containsAll(Arrays.asList(Rollups.words(p.type()).split(" ")));
            final boolean dated = p.dates().stream().anyMatch(text::contains);
            if (subject.isEmpty() ? typed && dated : typed || dated) {
                return p;
            }
        }
        return null;
    }
}
