/*
 * Body and value helpers the memory REST handlers share: the JSON body as a map, typed readers for its
 * values, and the one scope shape (flat tenant/namespace/agent/session/user keys, in the body or as
 * query parameters). A value of the wrong type is an IllegalArgumentException, which answers 400.
 */
package io.obronor.memory.rest;

import io.skylite.core.rest.RestRequest;
import io.skylite.core.xcontent.XContentParser;
import io.skylite.memory.model.EmbeddingSpec;
import io.skylite.memory.model.ExtractionStrategy;
import io.skylite.memory.model.MemoryScope;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Static helpers for the memory REST handlers. */
public final class MemoryRestUtils {

    private MemoryRestUtils() {}

    /** The request body as a map; no body is an empty map, a body that is not a JSON object is a 400. */
    public static Map<String, Object> body(RestRequest request) {
        if (!request.hasContent()) {
            return new LinkedHashMap<>();
        }
        try (XContentParser parser = request.contentParser()) {
            if (parser.nextToken() != XContentParser.Token.START_OBJECT) {
                throw new IllegalArgumentException("the request body must be a JSON object");
            }
            return new LinkedHashMap<>(parser.map());
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            String reason = String.valueOf(e.getMessage()).lines().findFirst().orElse("");
            throw new IllegalArgumentException("the request body is not valid JSON: " + reason, e);
        }
    }

    /** A string value; null stays null, any other type is a 400. */
    public static String str(Object value) {
        if (value == null || value instanceof String) {
            return (String) value;
        }
        throw new IllegalArgumentException("expected a string but got [" + value + "]");
    }

    /** A boolean value (true/false or their strings); null is false, anything else is a 400. */
    public static boolean bool(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean b) {
            return b;
        }
        if (value instanceof String s) {
            String v = s.trim().toLowerCase(Locale.ROOT);
            if (v.equals("true") || v.equals("false")) {
                return v.equals("true");
            }
        }
        throw new IllegalArgumentException("expected a boolean but got [" + value + "]");
    }

    /** An integer value (a whole number or its string); null is {@code dflt}, anything else is a 400. */
    public static int intOr(Object value, int dflt) {
        if (value == null) {
            return dflt;
        }
        Integer v = integer(value);
        if (v == null) {
            throw new IllegalArgumentException("expected an integer but got [" + value + "]");
        }
        return v;
    }

    /** An integer value, or null when absent or not a whole number within int range. */
    public static Integer integer(Object value) {
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            long l = ((Number) value).longValue();
            return l == (int) l ? Integer.valueOf((int) l) : null;
        }
        if (value instanceof Number n) {
            double d = n.doubleValue();
            return d == Math.rint(d) && d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE ? Integer.valueOf((int) d) : null;
        }
        if (value instanceof String s) {
            try {
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** A number value (or its string); null stays null, anything else is a 400. */
    public static Double doubleOrNull(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number n) {
            return n.doubleValue();
        }
        if (value instanceof String s) {
            try {
                return Double.parseDouble(s.trim());
            } catch (NumberFormatException e) {
                // falls through to the 400 below
            }
        }
        throw new IllegalArgumentException("expected a number but got [" + value + "]");
    }

    /** An object of scalar values as a string map; null is empty, anything else is a 400. */
    public static Map<String, String> tags(Object value) {
        Map<String, String> out = new LinkedHashMap<>();
        if (value == null) {
            return out;
        }
        if (!(value instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("expected an object of string values but got [" + value + "]");
        }
        for (Map.Entry<?, ?> e : map.entrySet()) {
            Object v = e.getValue();
            if (v == null) {
                continue;
            }
            if (!(v instanceof String || v instanceof Number || v instanceof Boolean)) {
                throw new IllegalArgumentException("[" + e.getKey() + "] must be a string but got [" + v + "]");
            }
            out.put(String.valueOf(e.getKey()), v.toString());
        }
        return out;
    }

    /** A list of strings (or one string); null is empty, anything else is a 400. */
    public static List<String> stringList(Object value) {
        List<String> out = new ArrayList<>();
        if (value == null) {
            return out;
        }
        if (value instanceof String s) {
            out.add(s);
            return out;
        }
        if (!(value instanceof List<?> list)) {
            throw new IllegalArgumentException("expected a list of strings but got [" + value + "]");
        }
        for (Object o : list) {
            if (!(o instanceof String s)) {
                throw new IllegalArgumentException("expected a list of strings but found [" + o + "]");
            }
            out.add(s);
        }
        return out;
    }

    /** Extraction strategies by wire name (a list or one string); null stays null (the defaults apply). */
    public static List<ExtractionStrategy> strategies(Object value) {
        if (value == null) {
            return null;
        }
        List<ExtractionStrategy> out = new ArrayList<>();
        for (String name : stringList(value)) {
            out.add(ExtractionStrategy.fromWire(name));
        }
        return out;
    }

    /** Allowed models: objects with the policy's model fields, or bare model names; null is empty. */
    @SuppressWarnings("unchecked")
    public static List<EmbeddingSpec> allowedModels(Object value) {
        List<EmbeddingSpec> out = new ArrayList<>();
        if (value == null) {
            return out;
        }
        if (!(value instanceof List<?> list)) {
            throw new IllegalArgumentException("[allowed_models] must be a list but got [" + value + "]");
        }
        for (Object o : list) {
            if (o instanceof String model) {
                out.add(new EmbeddingSpec(null, model, 0, null, null, null, null, null, null));
            } else if (o instanceof Map<?, ?> m) {
                for (Object v : m.values()) {
                    if (v != null && !(v instanceof String || v instanceof Number)) {
                        throw new IllegalArgumentException("[allowed_models] entries must hold string or number values");
                    }
                }
                out.add(EmbeddingSpec.fromSource((Map<String, Object>) m));
            } else {
                throw new IllegalArgumentException("[allowed_models] entries must be objects or model names but got [" + o + "]");
            }
        }
        return out;
    }

    /** The scope from the body's flat keys tenant, namespace, agent, session and user. */
    public static MemoryScope parseScope(Map<String, Object> body) {
        return MemoryScope.builder()
            .tenant(str(body.get(MemoryScope.TENANT)))
            .namespace(str(body.get(MemoryScope.NAMESPACE)))
            .agent(str(body.get(MemoryScope.AGENT)))
            .session(str(body.get(MemoryScope.SESSION)))
            .user(str(body.get(MemoryScope.USER)))
            .build();
    }

    /** The scope from the query parameters tenant, namespace, agent, session and user. */
    public static MemoryScope scopeFromParams(RestRequest request) {
        return MemoryScope.builder()
            .tenant(request.param(MemoryScope.TENANT))
            .namespace(request.param(MemoryScope.NAMESPACE))
            .agent(request.param(MemoryScope.AGENT))
            .session(request.param(MemoryScope.SESSION))
            .user(request.param(MemoryScope.USER))
            .build();
    }
}
