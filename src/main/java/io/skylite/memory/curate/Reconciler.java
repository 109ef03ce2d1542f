/*
 * The deterministic judge of proposed curation operations: one decision per op, by the profile's
 * rules.
 */
package io.skylite.memory.curate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Decides which proposed ops are applied. Rules, in order: an op must be readable (MALFORMED); update and delete
 * must name a held memory (UNKNOWN_ID) not already changed in this pass (CONFLICT); a written fact must have one
 * of the profile's kinds (UNKNOWN_KIND; an update without a kind keeps the held one) and be a fact, not advice
 * (ADVICE); it may not repeat a held memory or another fact of this pass (DUPLICATE), and an update must change
 * something (UNCHANGED); a pinned memory changes only on the user's explicit word in the exchange (PINNED), which
 * facts mode never has. Accepted results carry the cleaned text and the profile's spelling of the kind.
 */
public final class Reconciler {

    private Reconciler() {}

    /** The decisions, one per proposed op, in order. */
    public record Result(List<Decision> decisions) {}

    /** Exchange mode (facts mode when {@code exchange} is null). */
    public static Result reconcile(CurateProfile profile, List<HeldMemory> held, List<CurateOp> ops, Exchange exchange) {
        return reconcile(profile, held, ops, exchange, exchange == null ? CurateProfile.Mode.FACTS : CurateProfile.Mode.EXCHANGE);
    }

    /** Decides each op against the held memories under the profile. */
    public static Result reconcile(CurateProfile profile, List<HeldMemory> held, List<CurateOp> ops, Exchange exchange,
                                   CurateProfile.Mode mode) {
        Map<String, HeldMemory> byId = new LinkedHashMap<>();
        for (HeldMemory m : held) {
            byId.putIfAbsent(m.id(), m);
        }
        String userWords = mode == CurateProfile.Mode.EXCHANGE && exchange != null ? exchange.user() : null;
        Set<String> touched = new HashSet<>();
        List<String> written = new ArrayList<>();
        List<Decision> decisions = new ArrayList<>();
        for (CurateOp op : ops == null ? List.<CurateOp>of() : ops) {
            Decision d = decide(profile, byId, op, userWords, touched, written);
            if (d.accepted()) {
                if (d.result().id() != null) {
                    touched.add(d.result().id());
                }
                if (d.result().text() != null) {
                    written.add(d.result().text());
                }
            }
            decisions.add(d);
        }
        return new Result(List.copyOf(decisions));
    }

    private static Decision decide(CurateProfile profile, Map<String, HeldMemory> byId, CurateOp op, String userWords,
                                   Set<String> touched, List<String> written) {
        if (op == null || op.type() == null) {
            return Decision.refuse(op, List.of(), ReasonCode.MALFORMED, "not an add, update or delete");
        }
        HeldMemory was = null;
        if (op.type() != CurateOp.Type.ADD) {
            if (op.id() == null) {
                return Decision.refuse(op, List.of(), ReasonCode.MALFORMED, op.type().toWire() + " needs the id of a held memory");
            }
            was = byId.get(op.id());
            if (was == null) {
                return Decision.refuse(op, List.of(), ReasonCode.UNKNOWN_ID,
                    "[" + op.id() + "] is not among the " + byId.size() + " memories held for this scope");
            }
            if (touched.contains(was.id())) {
                return Decision.refuse(op, List.of(), ReasonCode.CONFLICT, "[" + was.id() + "] was already changed in this pass");
            }
        }
        if (op.type() == CurateOp.Type.DELETE) {
            if (isPinned(profile, was)) {
                if (!explicitDelete(profile, was, userWords)) {
                    return Decision.refuse(op, List.of(), ReasonCode.PINNED,
                        "[" + was.id() + "] is pinned; only the user's explicit word removes it");
                }
                return Decision.accept(op, CurateOp.delete(was.id(), op.why()), List.of(ReasonCode.EXPLICIT),
                    "the user asked to remove the pinned memory");
            }
            return Decision.accept(op, CurateOp.delete(was.id(), op.why()), List.of(), op.why());
        }

        String text = FactText.clean(op.text());
        if (text.isEmpty()) {
            return Decision.refuse(op, List.of(), ReasonCode.MALFORMED, op.type().toWire() + " needs a text");
        }
        String kind = op.kind() == null && was != null ? profile.kindOf(was.kind()) : profile.kindOf(op.kind());
        if (kind == null) {
            String asked = op.kind() == null && was != null ? was.kind() : op.kind();
            return Decision.refuse(op, List.of(), ReasonCode.UNKNOWN_KIND, "kind [" + asked + "] is not one of "
                + profile.kinds().stream().map(CurateProfile.Kind::name).toList());
        }
        if (FactText.isAdvice(text)) {
            return Decision.refuse(op, List.of(), ReasonCode.ADVICE, "advice or an instruction, not a fact: " + text);
        }
        if (was != null && FactText.same(text, was.text()) && kind.equals(profile.kindOf(was.kind()))) {
            return Decision.refuse(op, List.of(), ReasonCode.UNCHANGED, "[" + was.id() + "] already says this");
        }
        for (HeldMemory h : byId.values()) {
            if (h != was && FactText.same(text, h.text())) {
                return Decision.refuse(op, List.of(), ReasonCode.DUPLICATE, "already held as [" + h.id() + "]: " + h.text());
            }
        }
        for (String w : written) {
            if (FactText.same(text, w)) {
                return Decision.refuse(op, List.of(), ReasonCode.DUPLICATE, "proposed twice in this pass: " + w);
            }
        }
        if (was == null) {
            return Decision.accept(op, new CurateOp(CurateOp.Type.ADD, null, text, kind, op.why()), List.of(), op.why());
        }
        CurateOp result = new CurateOp(CurateOp.Type.UPDATE, was.id(), text, kind, op.why());
        if (isPinned(profile, was)) {
            if (!explicitUpdate(profile, was, text, userWords)) {
                return Decision.refuse(op, List.of(), ReasonCode.PINNED,
                    "[" + was.id() + "] is pinned; only the user's explicit word changes it");
            }
            return Decision.accept(op, result, List.of(ReasonCode.EXPLICIT), "the user corrected the pinned memory");
        }
        return Decision.accept(op, result, List.of(), op.why());
    }

    /** Pinned by its own flag or by a pinned kind of the profile. */
    public static boolean isPinned(CurateProfile profile, HeldMemory m) {
        return m != null && (m.pinned() || profile.pinnedKinds().contains(profile.kindOf(m.kind())));
    }

    /** Protected from automated rewrites (learn rollups may not fold or replace it): pinned memories. */
    public static boolean isProtected(CurateProfile profile, HeldMemory m) {
        return isPinned(profile, m);
    }

    /**
     * The user's words correct or change something and carry the new value: every content word the update adds
     * appears in what the user said (when it adds none, the user must name the memory).
     */
    static boolean explicitUpdate(CurateProfile profile, HeldMemory was, String text, String userWords) {
        if (userWords == null || userWords.isBlank() || !FactText.correcting(profile, userWords)) {
            return false;
        }
        Set<String> said = FactText.tokens(userWords);
        Set<String> added = new HashSet<>(FactText.tokens(text));
        added.removeAll(FactText.tokens(was.text()));
        if (added.isEmpty()) {
            return names(said, was);
        }
        return said.containsAll(added);
    }

    /** The user's words retract or change something and name the memory (share a content word with it). */
    static boolean explicitDelete(CurateProfile profile, HeldMemory was, String userWords) {
        return userWords != null && !userWords.isBlank() && FactText.correcting(profile, userWords)
            && names(FactText.tokens(userWords), was);
    }

    private static boolean names(Set<String> said, HeldMemory was) {
        for (String t : FactText.tokens(was.text())) {
            if (said.contains(t)) {
                return true;
            }
        }
        return false;
    }
}
