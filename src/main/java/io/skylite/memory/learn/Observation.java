/*
 * One structured observation: something that happened (or will) of a type, about a subject, on a
 * day, seen in a document. Observations are counted into rollups; they round-trip through the job
 * record as plain maps (toMaps / fromMap).
 */
package io.skylite.memory.learn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** An observed event: type (lower case), subject, ISO day (or null), detail and source document id. */
public record Observation(String type, String subject, String date, String detail, String doc) {

    /** Plain maps for the job record; absent parts are left out. */
    public static List<Map<String, Object>> toMaps(List<Observation> observations) {
        final List<Map<String, Object>> out = new ArrayList<>(observations.size());
        for (Observation o : observations) {
            final Map<String, Object> m = new LinkedHashMap<>();
            m.put("type", o.type);
            put(m, "subject", o.subject);
            put(m, "date", o.date);
            put(m, "detail", o.detail);
            put(m, "doc", o.doc);
            out.add(m);
        }
        return out;
    }

    /** An observation from a map with a non-blank string type (subject falls back to text); null otherwise. */
    public static Observation fromMap(Map<?, ?> m) {
        if (m.get("type") instanceof String type && type.isBlank() == false) {
            String subject = text(m.get("subject"));
            if (subject == null) {
                subject = text(m.get("text"));
            }
            return new Observation(type.trim().toLowerCase(Locale.ROOT), subject, LearnDocument.dateOf(m.get("date")),
                text(m.get("detail")), text(m.get("doc")));
        }
        return null;
    }

    /** The same observation, with the document's day and id where it has none. */
    Observation orDefaults(String day, String docId) {
        return new Observation(type, subject, date != null ? date : day, detail, doc != null ? doc : docId);
    }

    private static String text(Object v) {
        return v instanceof String s && s.isBlank() == false ? s.trim() : null;
    }

    private static void put(Map<String, Object> m, String key, String value) {
        if (value != null) {
            m.put(key, value);
        }
    }
}
