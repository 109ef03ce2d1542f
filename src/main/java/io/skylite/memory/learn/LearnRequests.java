/*
 * Parses and checks a learn request body, the same for the REST route (a JSON body) and the agent
 * tool (string parameters, documents and source already parsed): flat scope keys, documents XOR a
 * source index, profile, job_id, dry_run and wait_for_completion (JSON booleans or "true"/"false")
 * and reference_date. Every problem is an IllegalArgumentException naming the field.
 */
package io.skylite.memory.learn;

import io.skylite.memory.model.MemoryScope;
import io.skylite.memory.transport.MemoryLearnRequest;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/** Learn request parsing. */
public final class LearnRequests {

    // The most documents (inline) or hits (source size) one request may name.
    private static final int MAX_DOCUMENTS = 5000;

    private static final Pattern JOB_ID = Pattern.compile("^[a-z0-9][a-z0-9_-]{0,63}$");
    private static final Pattern DAY = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}$");
    private static final Set<String> KEYS = Set.of("tenant", "namespace", "agent", "session", "user", "documents",
        "source", "profile", "job_id", "dry_run", "wait_for_completion", "reference_date");
    private static final Set<String> DOCUMENT_KEYS = Set.of("id", "title", "from", "as_of", "text", "mime_type",
        "content_base64", "facts", "observations");
    private static final Set<String> SOURCE_KEYS = Set.of("index", "ids", "query", "text_field", "title_field",
        "from_field", "date_field", "mime_field", "facts_field", "observations_field", "size");

    private LearnRequests() {}

    /** The request a body describes; throws IllegalArgumentException when it is not a valid learn request. */
    public static MemoryLearnRequest parse(Map<String, Object> body) {
        // Unknown keys are checked first, so a misspelled field is reported before any other
        // problem; the empty prefix means top-level names appear bare in the message.
        unknown(body, KEYS, "");
        // The third argument to str is only the error prefix, not a default, so an absent or blank
        // scope key reaches MemoryScope as null.
        final MemoryScope scope = new MemoryScope(str(body, "tenant", ""), str(body, "namespace", ""),
            str(body, "agent", ""), str(body, "session", ""), str(body, "user", ""));
        final Object docs = body.get("documents");
        final Object src = body.get("source");
        // Both null or both present fails: documents and source are mutually exclusive, and one is
        // required.
        if ((docs == null) == (src == null)) {
            throw new IllegalArgumentException("learn needs either [documents] or [source], not both or neither");
        }
        // str trims and maps blank to null, so " run-1 " is checked as "run-1" and an empty job_id
        // counts as absent and skips the pattern.
        final String jobId = str(body, "job_id", "");
        // Lower-case letter or digit first, then up to 63 of those plus '_' and '-', so 1 to 64
        // characters; "Nightly" fails on the capital.
        if (jobId != null && JOB_ID.matcher(jobId).matches() == false) {
            throw new IllegalArgumentException("[job_id] must match " + JOB_ID.pattern());
        }
        final String referenceDate = str(body, "reference_date", "");
        // The pattern only checks shape and day() then rejects impossible dates, so "2023-02-29"
        // passes the pattern but fails here; the checked string, not a LocalDate, is passed on.
        if (referenceDate != null && (DAY.matcher(referenceDate).matches() == false || day(referenceDate) == null)) {
            throw new IllegalArgumentException("[reference_date] must be a date YYYY-MM-DD");
        }
        // dry_run defaults to false and wait_for_completion to true; profile is only trimmed here,
        // with blank meaning null.
        return new MemoryLearnRequest(scope, docs == null ? null : documents(docs),
            src == null ? null : source(src), str(body, "profile", ""), jobId,
            flag(body, "dry_run", false), flag(body, "wait_for_completion", true), referenceDate);
    }

    private static List<LearnDocument> documents(Object value) {
        // An empty list and a list of 5001 or more entries are refused alike.
        if (!(value instanceof List<?> list) || list.isEmpty() || list.size() > MAX_DOCUMENTS) {
            throw new IllegalArgumentException("[documents] must be a list of 1 to " + MAX_DOCUMENTS + " objects");
        }
        final List<LearnDocument> out = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            // The prefix makes every error name its entry, e.g. "[documents[3].as_of]".
            final String at = "documents[" + i + "].";
            if (!(list.get(i) instanceof Map<?, ?> d)) {
                throw new IllegalArgumentException("[documents[" + i + "]] must be an object");
            }
            unknown(d, DOCUMENT_KEYS, at);
            final String asOf = str(d, "as_of", at);
            // as_of is normalised through LearnDocument.dateOf; a present value it maps to null is
            // refused, while an absent one stays null.
            final String date = LearnDocument.dateOf(asOf);
            if (asOf != null && date == null) {
                throw new IllegalArgumentException("[" + at + "as_of] must be a date YYYY-MM-DD or an ISO date-time");
            }
            // Facts entries each need non-blank string text and kind, observation entries a
            // non-blank string type; the other document fields are trimmed strings or null.
            out.add(new LearnDocument(str(d, "id", at), str(d, "title", at), str(d, "from", at), date,
                str(d, "text", at), str(d, "mime_type", at), str(d, "content_base64", at),
                items(d, "facts", at, "text", "kind"), items(d, "observations", at, "type")));
        }
        return out;
    }

    private static LearnSource source(Object value) {
        if (!(value instanceof Map<?, ?> s)) {
            throw new IllegalArgumentException("[source] must be an object");
        }
        // Nested keys are reported with a "source." prefix, e.g. "[source.idx]".
        unknown(s, SOURCE_KEYS, "source.");
        final String index = str(s, "index", "source.");
        if (index == null) {
            throw new IllegalArgumentException("[source.index] is required");
        }
        List<String> ids = null;
        if (s.get("ids") != null) {
            // Every element must be a String; an empty list passes and yields an empty id list.
            if (!(s.get("ids") instanceof List<?> l) || l.stream().allMatch(o -> o instanceof String) == false) {
                throw new IllegalArgumentException("[source.ids] must be a list of strings");
            }
            ids = l.stream().map(String.class::cast).toList();
        }
        Map<String, Object> query = null;
        if (s.get("query") != null) {
            if (!(s.get("query") instanceof Map<?, ?> q)) {
                throw new IllegalArgumentException("[source.query] must be an object");
            }
            // Keys are turned into strings and their order kept; values are taken as given,
            // without a deep copy.
            query = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : q.entrySet()) {
                query.put(String.valueOf(e.getKey()), e.getValue());
            }
        }
        Integer size = null;
        if (s.get("size") != null) {
            final Object v = s.get("size");
            // A number counts only when integral, so 200.0 gives 200 and 2.5 is refused; a string
            // must be 1 to 9 digits after trimming, so " 200 " gives 200 and "-3" is refused.
            final Long n = v instanceof Number num && num.doubleValue() == num.longValue() ? Long.valueOf(num.longValue())
                : v instanceof String str && str.trim().matches("\\d{1,9}") ? Long.valueOf(str.trim()) : null;
            // Then 1 to MAX_DOCUMENTS: 0 and 5001 both fail.
            if (n == null || n < 1 || n > MAX_DOCUMENTS) {
                throw new IllegalArgumentException("[source.size] must be an integer from 1 to " + MAX_DOCUMENTS);
            }
            // The range check keeps the value far inside int, so this narrowing loses nothing.
            size = n.intValue();
        }
        // Unnamed mapping fields fall back to text, title, from, as_of and mime_type; facts and
        // observations fields stay null unless named.
        return new LearnSource(index, ids, query, or(str(s, "text_field", "source."), "text"),
            or(str(s, "title_field", "source."), "title"), or(str(s, "from_field", "source."), "from"),
            or(str(s, "date_field", "source."), "as_of"), or(str(s, "mime_field", "source."), "mime_type"),
            str(s, "facts_field", "source."), str(s, "observations_field", "source."), size);
    }

    // A list of objects, each with the named string fields, copied as plain maps; null when absent.
    private static List<Map<String, Object>> items(Map<?, ?> d, String key, String at, String... required) {
        // Absent gives null, but an empty list gives an empty list, so the two stay
        // distinguishable to the caller.
        final Object v = d.get(key);
        if (v == null) {
            return null;
        }
        if (!(v instanceof List<?> l)) {
            throw new IllegalArgumentException("[" + at + key + "] must be a list of objects");
        }
        final List<Map<String, Object>> out = new ArrayList<>(l.size());
        for (Object o : l) {
            if (!(o instanceof Map<?, ?> m)) {
                throw new IllegalArgumentException("[" + at + key + "] must be a list of objects");
            }
            // Each entry is checked for the required fields before it is copied, so a failing
            // entry adds nothing.
            for (String r : required) {
                if (!(m.get(r) instanceof String s) || s.isBlank()) {
                    throw new IllegalArgumentException("[" + at + key + "] entries need a string [" + r + "]");
                }
            }
            // The copy turns each key into a string with String.valueOf and keeps key order;
            // values are not copied.
            final Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) {
                copy.put(String.valueOf(e.getKey()), e.getValue());
            }
            out.add(copy);
        }
        return out;
    }

    private static void unknown(Map<?, ?> m, Set<String> known, String at) {
        // The first unknown key in the map's iteration order is the one reported.
        for (Object k : m.keySet()) {
            if (known.contains(String.valueOf(k)) == false) {
                throw new IllegalArgumentException("unknown learn field [" + at + k + "]");
            }
        }
    }

    // A string value (blank → null); any other type is refused.
    private static String str(Map<?, ?> m, String key, String at) {
        final Object v = m.get(key);
        if (v == null) {
            return null;
        }
        if (v instanceof String s) {
            // Trimmed on the way out; a number or boolean here is refused, not converted.
            return s.isBlank() ? null : s.trim();
        }
        throw new IllegalArgumentException("[" + at + key + "] must be a string");
    }

    // A JSON boolean or the string "true"/"false" (any case); absent → the default.
    private static boolean flag(Map<?, ?> m, String key, boolean dflt) {
        final Object v = m.get(key);
        if (v == null) {
            return dflt;
        }
        // A JSON boolean is used directly.
        if (v instanceof Boolean b) {
            return b;
        }
        // Only "true" and "false", in any case and with surrounding spaces, are accepted; "yes" or
        // 1 fail.
        if (v instanceof String s && (s.trim().equalsIgnoreCase("true") || s.trim().equalsIgnoreCase("false"))) {
            return Boolean.parseBoolean(s.trim());
        }
        // The message carries no prefix; flags are only read from the top level.
        throw new IllegalArgumentException("[" + key + "] must be true or false");
    }

    private static String or(String v, String dflt) {
        return v != null ? v : dflt;
    }

    private static LocalDate day(String s) {
        try {
            // LocalDate.parse uses the ISO calendar, so month 13 or day 31 of a 30-day month fails
            // here and yields null.
            return LocalDate.parse(s);
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
