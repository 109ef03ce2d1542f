/*
 * Plans a learn job's documents into windows by their day: one window per day, month or year as
 * the profile's window says (keys "2025-03-04", "2025-03", "2025"), undated documents in "undated",
 * in key order with undated last. A window's digest hashes its documents, so a resumed job can skip
 * a finished window whose documents did not change.
 */
package io.skylite.memory.learn;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Window planning. */
public final class Windows {

    /** One window: its key, its documents (oldest first) and the digest of those documents. */
    public record Window(String key, List<LearnDocument> documents, String digest) {}

    private static final String UNDATED = "undated";

    private Windows() {}

    /** The windows of the documents, in key order with undated last. */
    public static List<Window> plan(LearnProfile profile, List<LearnDocument> documents) {
        final Map<String, List<LearnDocument>> byKey =
            new TreeMap<>(Comparator.comparing((String k) -> UNDATED.equals(k) ? "~" : k));
        for (LearnDocument d : documents) {
            byKey.computeIfAbsent(key(profile, d.date()), k -> new ArrayList<>()).add(d);
        }
        final List<Window> out = new ArrayList<>(byKey.size());
        for (Map.Entry<String, List<LearnDocument>> e : byKey.entrySet()) {
            final List<LearnDocument> docs = new ArrayList<>(e.getValue());
            docs.sort(Comparator.comparing(d -> d.date() == null ? "" : d.date()));
            final List<String> prints = new ArrayList<>(docs.size());
            for (LearnDocument d : docs) {
                prints.add(d.fingerprint());
            }
            prints.sort(null);
            out.add(new Window(e.getKey(), List.copyOf(docs), LearnDocument.sha256(String.join(",", prints)).substring(0, 32)));
        }
        return out;
    }

    /** True when the window ends before the reference day (undated windows never do). */
    public static boolean older(String key, String referenceDate) {
        if (UNDATED.equals(key) || referenceDate == null || referenceDate.length() < key.length()) {
            return false;
        }
        return key.compareTo(referenceDate.substring(0, key.length())) < 0;
    }

    private static String key(LearnProfile profile, String date) {
        if (date == null) {
            return UNDATED;
        }
        return switch (profile.window()) {
            case "day" -> date;
            case "year" -> date.substring(0, 4);
            default -> date.substring(0, 7);
        };
    }
}
