/*
 * Turns extracted work into proposals and observations: the facts and observations a document
 * already carries (fromDocument) and a model's reply to a learn batch (fromReply, the JSON object
 * LearnPrompts asks for). Each item is checked (a fact needs text and kind, an observation a type
 * of the profile's types) and screened by the privacy filter; refusals are counted by reason.
 */
package io.skylite.memory.learn;

import io.skylite.memory.curate.CurateOp;
import io.skylite.memory.curate.OpParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Extraction from documents and model replies. */
public final class Extraction {

    /** A proposed fact: its text and kind, and the day of its document. */
    public record Proposal(String text, String kind, String date) {
        /** The fact as a curate add operation. */
        public CurateOp asOp() {
            return CurateOp.add(text, kind);
        }
    }

    /** What one document or reply yielded; malformed when a reply held no readable JSON object. */
    public record Result(List<Proposal> facts, List<Observation> observations, Map<String, Integer> refused,
                         boolean malformed) {}

    private Extraction() {}

    /** The facts and observations a document carries. */
    public static Result fromDocument(LearnProfile profile, PrivacyFilter privacy, LearnDocument d) {
        final Result r = new Result(new ArrayList<>(), new ArrayList<>(), new LinkedHashMap<>(), false);
        final String id = d.effectiveId();
        for (Map<String, Object> f : d.facts()) {
            fact(privacy, f, d.date(), r);
        }
        for (Map<String, Object> o : d.observations()) {
            observation(profile, privacy, o, d.date(), id, r);
        }
        return r;
    }

    /**
     * A model's reply to one batch: {"facts":[{doc,text,kind}],"observations":[{doc,type,subject,date,detail}]}.
     * Each item takes its day and id from the batch document its "doc" names (the only one, in a batch of one).
     */
    public static Result fromReply(LearnProfile profile, PrivacyFilter privacy, List<LearnPrompts.Shown> batch,
                                   String reply) {
        final Map<String, Object> obj = firstObject(reply);
        final boolean lists = obj != null && (obj.get("facts") instanceof List || obj.get("observations") instanceof List);
        final Result r = new Result(new ArrayList<>(), new ArrayList<>(), new LinkedHashMap<>(), lists == false);
        if (lists == false) {
            return r;
        }
        for (String part : List.of("facts", "observations")) {
            if (obj.get(part) instanceof List<?> items) {
                for (Object item : items) {
                    if (!(item instanceof Map<?, ?> m)) {
                        r.refused().merge("facts".equals(part) ? "invalid_fact" : "invalid_observation", 1, Integer::sum);
                        continue;
                    }
                    final LearnPrompts.Shown s = shown(batch, m.get("doc"));
                    final String day = s == null ? null : s.date();
                    final String id = s == null ? null : s.id();
                    if ("facts".equals(part)) {
                        fact(privacy, m, day, r);
                    } else {
                        observation(profile, privacy, m, day, id, r);
                    }
                }
            }
        }
        return r;
    }

    private static void fact(PrivacyFilter privacy, Map<?, ?> f, String day, Result r) {
        if (f.get("text") instanceof String text && text.isBlank() == false
            && f.get("kind") instanceof String kind && kind.isBlank() == false) {
            final String dropped = privacy.dropped(text);
            if (dropped != null) {
                r.refused().merge("privacy:" + dropped, 1, Integer::sum);
                return;
            }
            r.facts().add(new Proposal(text.trim(), kind.trim().toLowerCase(Locale.ROOT), day));
        } else {
            r.refused().merge("invalid_fact", 1, Integer::sum);
        }
    }

    private static void observation(LearnProfile profile, PrivacyFilter privacy, Map<?, ?> m, String day, String id,
                                    Result r) {
        final Observation o = Observation.fromMap(m);
        if (o == null) {
            r.refused().merge("invalid_observation", 1, Integer::sum);
            return;
        }
        if (profile.observationTypes().isEmpty() == false && profile.observationTypes().contains(o.type()) == false) {
            r.refused().merge("observation_type", 1, Integer::sum);
            return;
        }
        final String dropped = privacy.dropped((o.subject() == null ? "" : o.subject()) + "\n"
            + (o.detail() == null ? "" : o.detail()));
        if (dropped != null) {
            r.refused().merge("privacy:" + dropped, 1, Integer::sum);
            return;
        }
        r.observations().add(o.orDefaults(day, id));
    }

    private static LearnPrompts.Shown shown(List<LearnPrompts.Shown> batch, Object doc) {
        for (LearnPrompts.Shown s : batch) {
            if (s.id().equals(String.valueOf(doc))) {
                return s;
            }
        }
        return batch.size() == 1 ? batch.get(0) : null;
    }

    // The first balanced {...} in the reply that parses as JSON; prose and code fences around it are ignored.
    private static Map<String, Object> firstObject(String reply) {
        if (reply == null) {
            return null;
        }
        for (int start = reply.indexOf('{'); start >= 0; start = reply.indexOf('{', start + 1)) {
            final int end = closing(reply, start);
            if (end < 0) {
                return null;
            }
            try {
                return OpParser.parseObject(reply.substring(start, end + 1));
            } catch (IllegalArgumentException e) {
                // not JSON; try the next opening brace
            }
        }
        return null;
    }

    private static int closing(String s, int start) {
        int depth = 0;
        boolean quoted = false;
        for (int i = start; i < s.length(); i++) {
            final char c = s.charAt(i);
            if (quoted) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    quoted = false;
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return i;
            }
        }
        return -1;
    }
}
