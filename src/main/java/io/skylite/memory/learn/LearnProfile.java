/*
 * The learn part of a curate profile (its "learn" object): which personal data is dropped, how many
 * documents and model calls a job may use, which documents are selected, whether text is masked
 * before the model sees it, how documents are windowed and batched, which observation types count
 * and when repeated observations become a rollup. Absent keys keep the defaults.
 */
package io.skylite.memory.learn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/** Learn settings of a profile; build with {@link #defaults()} or {@link #parse(Object)}. */
public record LearnProfile(Set<String> privacyDrop, int maxDocuments, int maxCallsPerJob, List<Pattern> include,
                           List<Pattern> exclude, boolean redactInput, String olderNote, String source,
                           String window, int batchDocuments, int batchChars, List<String> observationTypes,
                           int rollupMin, String rollupKind) {

    /** The tags.topic prefix of the rollup memories learn writes (a curate-owned topic prefix). */
    public static final String TOPIC_PREFIX = "learn/";

    /**
     * Only these window values are accepted; parse lower-cases the value before checking, so
     * "Month" passes and is stored as "month".
     */
    private static final Set<String> WINDOWS = Set.of("day", "month", "year");
    /**
     * Every key parse accepts. Any other key in the learn object is refused rather than ignored,
     * so a new setting has to be added here as well as in parse and toMap.
     */
    private static final Set<String> KEYS = Set.of("privacy_drop", "max_documents", "max_calls_per_job", "include",
        "exclude", "redact_input", "older_note", "source", "window", "batch_documents", "batch_chars",
        "observation_types", "rollup_min", "rollup_kind");

    /** Drop every personal-data category, select every document, month windows, rollups from 3 repeats. */
    public static LearnProfile defaults() {
        // Arguments follow the record's component order. parse also reads each of these values as
        // the fallback for an absent key. The default batches hold at most 8 documents or 12,000
        // characters.
        return new LearnProfile(lower(List.of("payment", "account", "identity", "contact")), 5000, 0,
            List.of(), List.of(), true,
            "These documents are from {window}, before the reference date: state each fact as it was then "
                + "(with its date) and leave out what has likely changed since.",
            "learn", "month", 8, 12_000, List.of(), 3, "pattern");
    }

    /** Reads a profile body's "learn" object; null gives the defaults. Throws IllegalArgumentException when invalid. */
    public static LearnProfile parse(Object body) {
        // Built first so that each key the body leaves out keeps its default value.
        final LearnProfile d = defaults();
        if (body == null) {
            return d;
        }
        // A list, string or other non-object body is refused.
        if (!(body instanceof Map<?, ?> m)) {
            throw new IllegalArgumentException("[learn] must be an object");
        }
        // Unknown keys are checked before any value is read, so a misspelt key fails even when
        // every other value is valid.
        for (Object k : m.keySet()) {
            if (KEYS.contains(String.valueOf(k)) == false) {
                throw new IllegalArgumentException("[learn] has an unknown key [" + k + "]");
            }
        }
        // Lower-cased before the check, so "DAY" passes, while "week" throws.
        final String window = str(m, "window", d.window()).toLowerCase(Locale.ROOT);
        if (WINDOWS.contains(window) == false) {
            throw new IllegalArgumentException("[learn.window] must be one of day, month, year");
        }
        // strings returns null only when the key is absent. So an explicit empty privacy_drop list
        // drops nothing, while an absent one keeps the four default categories.
        final List<String> drop = strings(m, "privacy_drop");
        final List<String> types = strings(m, "observation_types");
        // Each integer has its own minimum: max_documents and batch_documents at least 1,
        // max_calls_per_job at least 0, batch_chars at least 500, rollup_min at least 2.
        // Observation types are lower-cased and deduplicated before being copied into a list.
        return new LearnProfile(
            drop == null ? d.privacyDrop() : lower(drop),
            integer(m, "max_documents", d.maxDocuments(), 1),
            integer(m, "max_calls_per_job", d.maxCallsPerJob(), 0),
            patterns(m, "include"), patterns(m, "exclude"),
            bool(m, "redact_input", d.redactInput()),
            str(m, "older_note", d.olderNote()),
            str(m, "source", d.source()),
            window,
            integer(m, "batch_documents", d.batchDocuments(), 1),
            integer(m, "batch_chars", d.batchChars(), 500),
            types == null ? d.observationTypes() : List.copyOf(lower(types)),
            integer(m, "rollup_min", d.rollupMin(), 2),
            str(m, "rollup_kind", d.rollupKind()));
    }

    /** True when the profile's include/exclude rules let this document go to the model. */
    public boolean selects(String title, String text) {
        // Title and text are joined by a newline so that one pattern can match either of them; a
        // null part counts as empty.
        final String s = (title == null ? "" : title) + "\n" + (text == null ? "" : text);
        // Exclude rules are checked first, so a document matching both an exclude and an include
        // rule is not selected.
        for (Pattern p : exclude) {
            if (p.matcher(s).find()) {
                return false;
            }
        }
        // With no include rules, every document that no exclude rule matched is selected.
        if (include.isEmpty()) {
            return true;
        }
        for (Pattern p : include) {
            if (p.matcher(s).find()) {
                return true;
            }
        }
        return false;
    }

    /** The profile's "learn" object as JSON-ready values. */
    public Map<String, Object> toMap() {
        // A LinkedHashMap keeps the keys in a fixed order. Patterns are written as their source
        // strings, which is the form parse reads back.
        final Map<String, Object> m = new LinkedHashMap<>();
        m.put("privacy_drop", List.copyOf(privacyDrop));
        m.put("max_documents", maxDocuments);
        m.put("max_calls_per_job", maxCallsPerJob);
        m.put("include", include.stream().map(Pattern::pattern).toList());
        m.put("exclude", exclude.stream().map(Pattern::pattern).toList());
        m.put("redact_input", redactInput);
        m.put("older_note", olderNote);
        m.put("source", source);
        m.put("window", window);
        m.put("batch_documents", batchDocuments);
        m.put("batch_chars", batchChars);
        m.put("observation_types", observationTypes);
        m.put("rollup_min", rollupMin);
        m.put("rollup_kind", rollupKind);
        return m;
    }

    /**
     * An absent key gives the default. A blank or non-string value throws, and an accepted value
     * is trimmed.
     */
    private static String str(Map<?, ?> m, String key, String dflt) {
        final Object v = m.get(key);
        if (v == null) {
            return dflt;
        }
        if (v instanceof String s && s.isBlank() == false) {
            return s.trim();
        }
        throw new IllegalArgumentException("[learn." + key + "] must be a non-empty string");
    }

    /**
     * Comparing doubleValue with intValue refuses fractions and out-of-range numbers: 2.5 gives
     * 2.5 against 2, and 3000000000 wraps on intValue, so both throw. 8.0 is accepted as 8.
     */
    private static int integer(Map<?, ?> m, String key, int dflt, int min) {
        final Object v = m.get(key);
        if (v == null) {
            return dflt;
        }
        if (v instanceof Number n && n.doubleValue() == n.intValue() && n.intValue() >= min) {
            return n.intValue();
        }
        throw new IllegalArgumentException("[learn." + key + "] must be an integer of at least " + min);
    }

    /**
     * Only a real Boolean is accepted; the string "true" throws.
     */
    private static boolean bool(Map<?, ?> m, String key, boolean dflt) {
        final Object v = m.get(key);
        if (v == null) {
            return dflt;
        }
        if (v instanceof Boolean b) {
            return b;
        }
        throw new IllegalArgumentException("[learn." + key + "] must be true or false");
    }

    /**
     * Returns null for an absent key, kept distinct from an empty list. Every element must be a
     * non-blank string, and each is trimmed.
     */
    private static List<String> strings(Map<?, ?> m, String key) {
        final Object v = m.get(key);
        if (v == null) {
            return null;
        }
        if (v instanceof List<?> l) {
            final List<String> out = new ArrayList<>();
            for (Object o : l) {
                if (o instanceof String s && s.isBlank() == false) {
                    out.add(s.trim());
                } else {
                    throw new IllegalArgumentException("[learn." + key + "] must hold non-empty strings");
                }
            }
            return out;
        }
        throw new IllegalArgumentException("[learn." + key + "] must be a list of strings");
    }

    /**
     * Patterns match case-insensitively, Unicode letters included. A syntax error becomes an
     * IllegalArgumentException naming the bad pattern. An absent key gives an empty list.
     */
    private static List<Pattern> patterns(Map<?, ?> m, String key) {
        final List<String> l = strings(m, key);
        final List<Pattern> out = new ArrayList<>();
        for (String s : l == null ? List.<String>of() : l) {
            try {
                out.add(Pattern.compile(s, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
            } catch (PatternSyntaxException e) {
                throw new IllegalArgumentException("[learn." + key + "] has an invalid pattern [" + s + "]");
            }
        }
        return List.copyOf(out);
    }

    /**
     * Lower-casing happens before the set add, so "Payment" and "payment" collapse into one entry.
     * The order of first occurrence is kept, and the result is read-only.
     */
    private static Set<String> lower(List<String> l) {
        final Set<String> out = new LinkedHashSet<>();
        for (String s : l) {
            out.add(s.toLowerCase(Locale.ROOT));
        }
        return Collections.unmodifiableSet(out);
    }
}
