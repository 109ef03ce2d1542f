/*
 * Facts mode: merges incoming facts into the fewest, most precise memories against what is held, by
 * rules or from a model's reply, and records which facts each operation reflects.
 */
package io.skylite.memory.curate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A facts pass in three steps: {@link #prepare} screens the incoming facts (malformed, unknown kind, advice, already
 * held or reflected, repeated) and numbers the rest as candidates; then either {@link #byRules} or
 * {@link #withReply} turns the candidates into ops. With {@code older} the held memories win: candidates may only
 * add, never update or delete.
 */
public final class Consolidator {

    private Consolidator() {}

    /** {@code month} is the current UTC month ("2025-06"); {@code older}: the facts are older than what is held. */
    public record Options(String month, boolean older) {}

    /** An incoming fact that survived screening, numbered from 1, with the held memories it shares words with. */
    public record Candidate(int n, CurateOp fact, String text, String kind, String key, List<String> related) {}

    /** The screened facts and the refusals screening made. */
    public record Plan(List<Candidate> candidates, List<Decision> refusals, String month) {

        /** A model is worth asking when facts could merge with each other or with held memories. */
        public boolean worthAModel() {
            return candidates.size() > 1 || candidates.stream().anyMatch(c -> !c.related().isEmpty());
        }
    }

    /** The ops to apply (the results of the accepted decisions), every decision, who decided, and the evidence. */
    public record Outcome(List<CurateOp> ops, List<Decision> decisions, String via, Map<CurateOp, Set<String>> evidence) {

        /** The evidence keys of the facts an op reflects; empty when none. */
        public Set<String> evidenceOf(CurateOp op) {
            return evidence.getOrDefault(op, Set.of());
        }
    }

    /** Screens the incoming facts against the profile and the held memories. */
    public static Plan prepare(CurateProfile profile, List<HeldMemory> held, List<CurateOp> facts, Options opts) {
        List<Candidate> candidates = new ArrayList<>();
        List<Decision> refusals = new ArrayList<>();
        int n = 0;
        for (CurateOp fact : facts == null ? List.<CurateOp>of() : facts) {
            String text = fact == null ? "" : FactText.clean(fact.text());
            if (fact == null || fact.type() != CurateOp.Type.ADD || text.isEmpty()) {
                refusals.add(Decision.refuse(fact, List.of(), ReasonCode.MALFORMED, "a fact needs a text"));
                continue;
            }
            String kind = profile.kindOf(fact.kind());
            if (kind == null) {
                refusals.add(Decision.refuse(fact, List.of(), ReasonCode.UNKNOWN_KIND, "kind [" + fact.kind()
                    + "] is not one of " + profile.kinds().stream().map(CurateProfile.Kind::name).toList()));
                continue;
            }
            if (FactText.isAdvice(text)) {
                refusals.add(Decision.refuse(fact, List.of(), ReasonCode.ADVICE, "advice or an instruction, not a fact: " + text));
                continue;
            }
            String key = Evidence.keyOf(text);
            Decision seen = alreadyKnown(fact, text, key, held, candidates);
            if (seen != null) {
                refusals.add(seen);
                continue;
            }
            Set<String> words = FactText.tokens(text);
            List<String> related = new ArrayList<>();
            for (HeldMemory h : held) {
                if (FactText.tokens(h.text()).stream().anyMatch(words::contains) && related.size() < 5) {
                    related.add(h.id());
                }
            }
            candidates.add(new Candidate(++n, fact, text, kind, key, List.copyOf(related)));
        }
        return new Plan(List.copyOf(candidates), List.copyOf(refusals), opts == null ? null : opts.month());
    }

    private static Decision alreadyKnown(CurateOp fact, String text, String key, List<HeldMemory> held, List<Candidate> earlier) {
        for (HeldMemory h : held) {
            if (FactText.same(text, h.text())) {
                return Decision.refuse(fact, List.of(), ReasonCode.DUPLICATE, "already held as [" + h.id() + "]: " + h.text());
            }
            if (h.evidence().contains(key)) {
                return Decision.refuse(fact, List.of(), ReasonCode.COVERED, "already reflected by [" + h.id() + "]: " + h.text());
            }
        }
        for (Candidate c : earlier) {
            if (FactText.same(text, c.text())) {
                return Decision.refuse(fact, List.of(), ReasonCode.DUPLICATE, "same as fact " + c.n() + " of this pass");
            }
        }
        return null;
    }

    /**
     * Decides by rules alone. A candidate is folded into a more precise candidate of the same kind (COVERED); one
     * that a held memory already covers is refused (COVERED); one that covers a held memory of its kind replaces it
     * (REFINED); one that states a change replaces the held memory of its kind it shares a word with (CHANGED), or
     * removes it when it only negates it ("no longer ..."); anything else is added. With {@code older}, replacing
     * and removing are refused (OLDER).
     */
    public static Outcome byRules(CurateProfile profile, List<HeldMemory> held, Plan plan, Options opts) {
        boolean older = opts != null && opts.older();
        List<Decision> decisions = new ArrayList<>(plan.refusals());
        List<CurateOp> ops = new ArrayList<>();
        Map<CurateOp, Set<String>> evidence = new LinkedHashMap<>();
        Map<Integer, Set<String>> folded = new LinkedHashMap<>();
        Set<Integer> gone = new HashSet<>();
        List<Candidate> cs = plan.candidates();
        for (Candidate c : cs) {
            for (Candidate d : cs) {
                if (d != c && !gone.contains(d.n()) && d.kind().equals(c.kind()) && FactText.covers(d.text(), c.text())
                    && FactText.tokens(d.text()).size() > FactText.tokens(c.text()).size()) {
                    gone.add(c.n());
                    Set<String> into = folded.computeIfAbsent(d.n(), k -> new LinkedHashSet<>());
                    into.add(c.key());
                    into.addAll(folded.getOrDefault(c.n(), Set.of()));
                    decisions.add(Decision.refuse(c.fact(), List.of(), ReasonCode.COVERED,
                        "folded into the more precise fact " + d.n() + ": " + d.text()));
                    break;
                }
            }
        }
        Set<String> markers = FactText.markerTokens(profile);
        Set<String> targeted = new HashSet<>();
        for (Candidate c : cs) {
            if (gone.contains(c.n())) {
                continue;
            }
            Set<String> ev = new LinkedHashSet<>();
            ev.add(c.key());
            ev.addAll(folded.getOrDefault(c.n(), Set.of()));
            List<ReasonCode> extra = new ArrayList<>();
            if (ev.size() > 1) {
                extra.add(ReasonCode.MERGED);
            }
            HeldMemory cover = null;
            HeldMemory refine = null;
            HeldMemory change = null;
            boolean changes = FactText.hasChange(profile, c.text());
            boolean negates = changes && FactText.negates(c.text());
            Set<String> words = FactText.tokens(c.text());
            Set<String> plain = new LinkedHashSet<>(words);
            plain.removeAll(markers);
            for (HeldMemory h : held) {
                Set<String> hw = FactText.tokens(h.text());
                if (targeted.contains(h.id()) || hw.isEmpty()) {
                    continue;
                }
                boolean sameKind = c.kind().equals(profile.kindOf(h.kind()));
                if (negates) {
                    if (change == null && sameKind && plain.containsAll(hw)) {
                        change = h;
                    }
                } else if (cover == null && hw.containsAll(words)) {
                    cover = h;
                } else if (refine == null && sameKind && words.containsAll(hw) && words.size() > hw.size()) {
                    refine = h;
                } else if (change == null && changes && sameKind && hw.stream().anyMatch(plain::contains)) {
                    change = h;
                }
            }
            if (cover != null && !changes) {
                decisions.add(Decision.refuse(c.fact(), List.of(), ReasonCode.COVERED,
                    "already held, as precisely, as [" + cover.id() + "]: " + cover.text()));
                continue;
            }
            HeldMemory target = refine != null ? refine : change;
            if (target != null && older) {
                decisions.add(Decision.refuse(c.fact(), List.of(), ReasonCode.OLDER,
                    "older evidence; the held memory [" + target.id() + "] wins: " + target.text()));
                continue;
            }
            CurateOp op;
            String detail;
            if (refine != null) {
                op = CurateOp.update(refine.id(), c.text(), c.kind(), "more precise than the held memory");
                extra.add(ReasonCode.REFINED);
                detail = "replaces [" + refine.id() + "]: " + refine.text();
            } else if (change != null && negates) {
                op = CurateOp.delete(change.id(), "no longer true: " + c.text());
                extra.add(ReasonCode.CHANGED);
                detail = "removes [" + change.id() + "]: " + change.text();
            } else if (change != null) {
                op = CurateOp.update(change.id(), c.text(), c.kind(), "states a change");
                extra.add(ReasonCode.CHANGED);
                detail = "replaces [" + change.id() + "]: " + change.text();
            } else {
                op = CurateOp.add(c.text(), c.kind());
                detail = "new";
            }
            if (target != null) {
                targeted.add(target.id());
            }
            ops.add(op);
            evidence.put(op, Set.copyOf(ev));
            decisions.add(Decision.accept(c.fact(), op, extra, detail));
        }
        return new Outcome(List.copyOf(ops), decisions, "rules", evidence);
    }

    /**
     * Reads the consolidator model's reply: a JSON array of {op, id, text, kind, facts:[n...], why}. "facts" names
     * the candidates an op reflects (when absent, the candidates its text covers). Candidates no op reflects are
     * refused as COVERED. A reply without an array falls back to the rules, with a MALFORMED note.
     */
    public static Outcome withReply(CurateProfile profile, List<HeldMemory> held, Plan plan, String reply, Options opts) {
        List<Object> array = OpParser.firstArray(reply);
        if (array == null) {
            Outcome rules = byRules(profile, held, plan, opts);
            List<Decision> ds = new ArrayList<>(rules.decisions());
            ds.add(Decision.refuse(null, List.of(), ReasonCode.MALFORMED,
                "the model's reply held no JSON array of operations; the rules decided"));
            return new Outcome(rules.ops(), ds, "rules", rules.evidence());
        }
        boolean older = opts != null && opts.older();
        Map<Integer, Candidate> byN = new LinkedHashMap<>();
        for (Candidate c : plan.candidates()) {
            byN.put(c.n(), c);
        }
        List<Decision> decisions = new ArrayList<>(plan.refusals());
        List<CurateOp> ops = new ArrayList<>();
        Map<CurateOp, Set<String>> evidence = new LinkedHashMap<>();
        Set<Integer> cited = new HashSet<>();
        int ignored = 0;
        for (Object o : array) {
            CurateOp op = o instanceof Map<?, ?> m ? OpParser.fromMap(m) : null;
            if (op == null) {
                ignored++;
                continue;
            }
            List<Candidate> from = new ArrayList<>();
            if (((Map<?, ?>) o).get("facts") instanceof List<?> nums) {
                for (Object x : nums) {
                    Candidate c = byN.get(number(x));
                    if (c != null && !from.contains(c)) {
                        from.add(c);
                    }
                }
            }
            if (from.isEmpty() && op.text() != null) {
                for (Candidate c : plan.candidates()) {
                    if (FactText.covers(op.text(), c.text())) {
                        from.add(c);
                    }
                }
            }
            from.forEach(c -> cited.add(c.n()));
            if (older && op.type() != CurateOp.Type.ADD) {
                decisions.add(Decision.refuse(op, List.of(), ReasonCode.OLDER,
                    "older evidence; the held memory [" + op.id() + "] wins"));
                continue;
            }
            CurateOp result = op;
            if (op.type() == CurateOp.Type.ADD && op.kind() == null && !from.isEmpty()) {
                result = new CurateOp(op.type(), null, op.text(), from.get(0).kind(), op.why());
            }
            if (ops.contains(result)) {
                decisions.add(Decision.refuse(op, List.of(), ReasonCode.DUPLICATE, "the same operation twice in the reply"));
                continue;
            }
            Set<String> ev = new LinkedHashSet<>();
            from.forEach(c -> ev.add(c.key()));
            ops.add(result);
            evidence.put(result, Set.copyOf(ev));
            decisions.add(Decision.accept(op, result, from.size() > 1 ? List.of(ReasonCode.MERGED) : List.of(), op.why()));
        }
        if (ignored > 0) {
            decisions.add(Decision.refuse(null, List.of(), ReasonCode.MALFORMED, ignored + " entries were not operations"));
        }
        for (Candidate c : plan.candidates()) {
            if (!cited.contains(c.n())) {
                decisions.add(Decision.refuse(c.fact(), List.of(), ReasonCode.COVERED,
                    "the model left fact " + c.n() + " out as already reflected"));
            }
        }
        return new Outcome(List.copyOf(ops), decisions, "model", evidence);
    }

    private static int number(Object x) {
        if (x instanceof Number num) {
            return num.intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(x).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
