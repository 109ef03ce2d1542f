/*
 * The observation ledger: one entry per observed event. Two records of one event (the same type,
 * subject and day; or, undated, from the same document) are merged, so an event mentioned twice,
 * or a window read again, is counted once.
 */
package io.skylite.memory.learn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Merges observations into one entry per event. */
public final class Ledger {

    private Ledger() {}

    /** The observations with duplicates of one event merged, in first-seen order. */
    public static List<Observation> merge(LearnProfile profile, List<Observation> observations) {
        final Map<String, Observation> byEvent = new LinkedHashMap<>();
        for (Observation o : observations) {
            final String key = Rollups.groupKey(o) + "\u0000" + (o.date() != null ? o.date() : "~" + o.doc());
            byEvent.merge(key, o, (a, b) -> a.detail() == null && b.detail() != null
                ? new Observation(a.type(), a.subject(), a.date(), b.detail(), a.doc()) : a);
        }
        return new ArrayList<>(byEvent.values());
    }
}
