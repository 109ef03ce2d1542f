/*
 * Stand-in for the host engine's query execution: evaluates the query DSL in its JSON form (as QueryBuilder.toXContent
 * renders it, or as a user sent it) against stored documents. Supports bool, term, range, exists, ids, prefix,
 * match_all, match (scored by the number of query terms a document shares) and knn (cosine on a vector field, with a
 * filter and k). Also the value coercion used for ranges and sorting, and source filtering.
 */
package io.skylite.node.engine;

import io.skylite.core.index.query.QueryBuilder;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** Scores documents against one query; a null score means no match. */
final class Queries {

    /** A document of a searched index. */
    record Candidate(String index, Engine.Doc doc) {}

    /** A matching document and its score. */
    record Hit(String index, Engine.Doc doc, float score) {}

    private final List<Candidate> candidates;
    /** The top-k of each knn clause (keyed by the clause's map), computed once per search. */
    private final Map<Object, Map<Candidate, Float>> knnTopK = new IdentityHashMap<>();

    Queries(List<Candidate> candidates) {
        this.candidates = candidates;
    }

    /** The query as the JSON map its {@code toXContent} renders. */
    static Map<String, Object> toMap(QueryBuilder query) {
        try (XContentBuilder b = new XContentBuilder()) {
            query.toXContent(b, ToXContent.EMPTY_PARAMS);
            return Engine.parse(b.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The score of {@code c} under {@code query}, or null when it does not match. */
    Float score(Map<String, Object> query, Candidate c) {
        if (query.size() != 1) {
            throw new IllegalArgumentException("a query must have exactly one type, got " + query.keySet());
        }
        Map.Entry<String, Object> e = query.entrySet().iterator().next();
        String type = e.getKey();
        Object body = e.getValue();
        return switch (type) {
            case "bool" -> bool(map(body, type), c);
            case "match_all" -> 1f;
            case "term" -> {
                Map.Entry<String, Object> f = field(body, type);
                Object wanted = arg(f.getValue(), "value");
                yield values(c.doc(), f.getKey()).stream().anyMatch(v -> same(v, wanted)) ? 1f : null;
            }
            case "range" -> {
                Map.Entry<String, Object> f = field(body, type);
                Map<String, Object> bounds = map(f.getValue(), type);
                yield values(c.doc(), f.getKey()).stream().anyMatch(v -> inRange(v, bounds)) ? 1f : null;
            }
            case "exists" -> values(c.doc(), String.valueOf(map(body, type).get("field"))).isEmpty() ? null : 1f;
            case "ids" -> {
                Object ids = map(body, type).get("values");
                yield ids instanceof List<?> l && l.stream().anyMatch(id -> c.doc().id().equals(String.valueOf(id)))
                    ? 1f : null;
            }
            case "prefix" -> {
                Map.Entry<String, Object> f = field(body, type);
                String prefix = String.valueOf(arg(f.getValue(), "value"));
                yield values(c.doc(), f.getKey()).stream().anyMatch(v -> v instanceof String s && s.startsWith(prefix))
                    ? 1f : null;
            }
            case "match" -> {
                Map.Entry<String, Object> f = field(body, type);
                Set<String> wanted = tokens(String.valueOf(arg(f.getValue(), "query")));
                Set<String> present = new HashSet<>();
                values(c.doc(), f.getKey()).forEach(v -> present.addAll(tokens(String.valueOf(v))));
                long shared = wanted.stream().filter(present::contains).count();
                yield shared == 0 ? null : (float) shared;
            }
            case "knn" -> knnTopK.computeIfAbsent(body, b -> topK(field(b, "knn"))).get(c);
            default -> throw new IllegalArgumentException("unsupported query type [" + type + "]");
        };
    }

    /** must and should scores add up; filter and must_not only select. Should is required only without must/filter. */
    private Float bool(Map<String, Object> bool, Candidate c) {
        List<Map<String, Object>> must = clauses(bool.get("must"));
        List<Map<String, Object>> filter = clauses(bool.get("filter"));
        List<Map<String, Object>> should = clauses(bool.get("should"));
        for (Map<String, Object> q : filter) {
            if (score(q, c) == null) {
                return null;
            }
        }
        for (Map<String, Object> q : clauses(bool.get("must_not"))) {
            if (score(q, c) != null) {
                return null;
            }
        }
        float total = 0f;
        for (Map<String, Object> q : must) {
            Float s = score(q, c);
            if (s == null) {
                return null;
            }
            total += s;
        }
        int matched = 0;
        for (Map<String, Object> q : should) {
            Float s = score(q, c);
            if (s != null) {
                matched++;
                total += s;
            }
        }
        Object msm = bool.get("minimum_should_match");
        int required = msm != null ? Integer.parseInt(String.valueOf(msm))
            : must.isEmpty() && filter.isEmpty() && !should.isEmpty() ? 1 : 0;
        return matched < required ? null : total;
    }

    /** The k documents nearest the query vector among those matching the filter; score (1 + cosine) / 2. */
    private Map<Candidate, Float> topK(Map.Entry<String, Object> clause) {
        Map<String, Object> spec = map(clause.getValue(), "knn");
        double[] query = vector(spec.get("vector"));
        if (query == null) {
            throw new IllegalArgumentException("[knn] requires a numeric [vector]");
        }
        int k = spec.get("k") instanceof Number n ? n.intValue() : 10;
        Map<String, Object> filter = spec.get("filter") == null ? null : map(spec.get("filter"), "filter");
        List<Map.Entry<Candidate, Float>> scored = new ArrayList<>();
        for (Candidate c : candidates) {
            double[] v = vector(raw(c.doc().source(), clause.getKey()));
            if (v == null || v.length != query.length || (filter != null && score(filter, c) == null)) {
                continue;
            }
            double dot = 0, nq = 0, nv = 0;
            for (int i = 0; i < v.length; i++) {
                dot += query[i] * v[i];
                nq += query[i] * query[i];
                nv += v[i] * v[i];
            }
            if (nq > 0 && nv > 0) {
                scored.add(Map.entry(c, (float) ((1 + dot / Math.sqrt(nq * nv)) / 2)));
            }
        }
        scored.sort((a, b) -> Float.compare(b.getValue(), a.getValue()));
        Map<Candidate, Float> top = new IdentityHashMap<>();
        scored.stream().limit(k).forEach(e -> top.put(e.getKey(), e.getValue()));
        return top;
    }

    // ── values ──────────────────────────────────────────────────────────

    /** The non-null values at a dotted path ({@code _id} is the id); arrays on the way are flattened. */
    static List<Object> values(Engine.Doc doc, String path) {
        if ("_id".equals(path)) {
            return List.of(doc.id());
        }
        List<Object> out = new ArrayList<>();
        collect(doc.source(), path, out);
        return out;
    }

    private static void collect(Object node, String path, List<Object> out) {
        if (node instanceof List<?> list) {
            list.forEach(o -> collect(o, path, out));
        } else if (path.isEmpty()) {
            if (node != null) {
                out.add(node);
            }
        } else if (node instanceof Map<?, ?> m) {
            if (m.containsKey(path)) {
                collect(m.get(path), "", out);
            }
            int dot = path.indexOf('.');
            if (dot > 0) {
                collect(m.get(path.substring(0, dot)), path.substring(dot + 1), out);
            }
        }
    }

    /** The value at a dotted path as stored (arrays kept), or null. */
    private static Object raw(Map<String, Object> source, String path) {
        Object node = source;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> m)) {
                return null;
            }
            node = m.get(key);
        }
        return node;
    }

    private static double[] vector(Object value) {
        if (!(value instanceof List<?> list) || list.isEmpty()) {
            return null;
        }
        double[] v = new double[list.size()];
        for (int i = 0; i < v.length; i++) {
            if (!(list.get(i) instanceof Number n)) {
                return null;
            }
            v[i] = n.doubleValue();
        }
        return v;
    }

    /** Numbers compare numerically, anything else by its text. */
    private static boolean same(Object a, Object b) {
        if (a instanceof Number x && b instanceof Number y) {
            return x.doubleValue() == y.doubleValue();
        }
        return b != null && String.valueOf(a).equals(String.valueOf(b));
    }

    private static boolean inRange(Object value, Map<String, Object> bounds) {
        Object v = comparable(value);
        for (Map.Entry<String, Object> b : bounds.entrySet()) {
            if (b.getValue() == null) {
                continue;
            }
            int c = compare(v, comparable(b.getValue()));
            boolean ok = switch (b.getKey()) {
                case "gt" -> c > 0;
                case "gte" -> c >= 0;
                case "lt" -> c < 0;
                case "lte" -> c <= 0;
                default -> true;
            };
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /** A value for ordering: numbers, booleans (0/1) and numeric strings become a Double; anything else its text. */
    static Object comparable(Object v) {
        if (v instanceof Number n) {
            return n.doubleValue();
        }
        if (v instanceof Boolean b) {
            return b ? 1.0 : 0.0;
        }
        String s = String.valueOf(v);
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return s;
        }
    }

    /** Compares two {@link #comparable} values: both numeric numerically, else by text. */
    static int compare(Object a, Object b) {
        if (a instanceof Double x && b instanceof Double y) {
            return Double.compare(x, y);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /** Lower-cased runs of letters and digits. */
    private static Set<String> tokens(String text) {
        return Arrays.stream(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
            .filter(t -> !t.isEmpty())
            .collect(Collectors.toSet());
    }

    // ── source filtering, globs ─────────────────────────────────────────

    /** Keeps included paths (all when {@code included}) and drops excluded ones; patterns are dotted {@code *} globs. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> filterSource(Map<String, Object> source, String prefix, boolean included,
                                            String[] includes, String[] excludes) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : source.entrySet()) {
            String path = prefix + e.getKey();
            if (matchesAny(excludes, path)) {
                continue;
            }
            boolean in = included || matchesAny(includes, path);
            if (e.getValue() instanceof Map<?, ?> m) {
                Map<String, Object> sub = filterSource((Map<String, Object>) m, path + ".", in, includes, excludes);
                if (in || !sub.isEmpty()) {
                    out.put(e.getKey(), sub);
                }
            } else if (in) {
                out.put(e.getKey(), e.getValue());
            }
        }
        return out;
    }

    private static boolean matchesAny(String[] patterns, String path) {
        for (String p : patterns) {
            if (glob(p).matcher(path).matches()) {
                return true;
            }
        }
        return false;
    }

    /** A {@code *} wildcard pattern as a regex. */
    static Pattern glob(String pattern) {
        return Pattern.compile(Arrays.stream(pattern.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*")));
    }

    // ── JSON shape helpers ──────────────────────────────────────────────

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object body, String what) {
        if (!(body instanceof Map<?, ?> m)) {
            throw new IllegalArgumentException("[" + what + "] must be an object, got [" + body + "]");
        }
        return (Map<String, Object>) m;
    }

    /** The single {@code field: spec} entry of a field query. */
    private static Map.Entry<String, Object> field(Object body, String type) {
        Map<String, Object> m = map(body, type);
        if (m.size() != 1) {
            throw new IllegalArgumentException("[" + type + "] query must name exactly one field, got " + m.keySet());
        }
        return m.entrySet().iterator().next();
    }

    /** {@code spec.key} when the spec is an object, else the spec itself (the short form). */
    private static Object arg(Object spec, String key) {
        return spec instanceof Map<?, ?> m ? m.get(key) : spec;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> clauses(Object value) {
        if (value == null) {
            return List.of();
        }
        List<?> list = value instanceof List<?> l ? l : List.of(value);
        List<Map<String, Object>> out = new ArrayList<>(list.size());
        for (Object o : list) {
            out.add(map(o, "bool clause"));
        }
        return out;
    }
}
