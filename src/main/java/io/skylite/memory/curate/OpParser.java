/*
 * Reading of curation input: a model's reply (a JSON array, maybe inside prose or code fences), op
 * maps from REST and the tools, the first JSON array in free text, and JSON objects.
 */
package io.skylite.memory.curate;

import io.skylite.core.xcontent.DeprecationHandler;
import io.skylite.core.xcontent.MediaTypeRegistry;
import io.skylite.core.xcontent.NamedXContentRegistry;
import io.skylite.core.xcontent.XContentParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Static parsing helpers; JSON is read strictly with the host's parser, though a reply's array may sit in prose. */
public final class OpParser {

    private static final Pattern FENCE = Pattern.compile("```[A-Za-z]*\\s*(.*?)```", Pattern.DOTALL);

    private OpParser() {}

    /** A parsed reply: the ops, whether no JSON array was found, and how many array entries were not ops. */
    public record Parsed(List<CurateOp> ops, boolean malformed, int ignored) {}

    /** Reads a model's reply: the first JSON array of op objects in it. */
    public static Parsed parseReply(String reply) {
        List<Object> array = firstArray(reply);
        if (array == null) {
            return new Parsed(List.of(), true, 0);
        }
        List<CurateOp> ops = new ArrayList<>();
        int ignored = 0;
        for (Object o : array) {
            CurateOp op = o instanceof Map<?, ?> m ? fromMap(m) : null;
            if (op == null) {
                ignored++;
            } else {
                ops.add(op);
            }
        }
        return new Parsed(List.copyOf(ops), false, ignored);
    }

    /**
     * One op from {@code {op: add|update|delete, id, text, kind, why}}; null when it is not a valid op.
     * add needs text; update needs id and text; delete needs id. A missing kind is left to the reconciler.
     */
    public static CurateOp fromMap(Map<?, ?> m) {
        if (m == null) {
            return null;
        }
        Object o = m.get("op") != null ? m.get("op") : m.get("operation");
        CurateOp.Type type = o instanceof String s ? CurateOp.Type.fromWire(s) : null;
        if (type == null) {
            return null;
        }
        String id = scalar(m.get("id"));
        String text = string(m.get("text"));
        String kind = string(m.get("kind"));
        String why = string(m.get("why"));
        boolean valid = switch (type) {
            case ADD -> text != null;
            case UPDATE -> id != null && text != null;
            case DELETE -> id != null;
        };
        if (!valid) {
            return null;
        }
        return new CurateOp(type, type == CurateOp.Type.ADD ? null : id, type == CurateOp.Type.DELETE ? null : text,
            type == CurateOp.Type.DELETE ? null : kind, why);
    }

    /**
     * The first JSON array in free text, or null when there is none. Arrays inside code fences come first; the first
     * array holding an object wins over arrays of plain values (such as "[1]" or "[]" in prose), else the first array.
     */
    public static List<Object> firstArray(String text) {
        if (text == null) {
            return null;
        }
        Matcher fence = FENCE.matcher(text);
        while (fence.find()) {
            List<Object> a = scan(fence.group(1));
            if (a != null) {
                return a;
            }
        }
        return scan(text);
    }

    /** A JSON object; IllegalArgumentException when the text is not one. */
    public static Map<String, Object> parseObject(String json) {
        if (json == null || json.isBlank()) {
            throw new IllegalArgumentException("expected a JSON object, got nothing");
        }
        try (XContentParser p = parser(json.trim())) {
            if (p.nextToken() != XContentParser.Token.START_OBJECT) {
                throw new IllegalArgumentException("expected a JSON object");
            }
            Map<String, Object> object = p.map();
            if (p.nextToken() != null) {
                throw new IllegalArgumentException("not valid JSON: content after the object");
            }
            return object;
        } catch (IOException e) {
            throw new IllegalArgumentException("not valid JSON: " + e.getMessage(), e);
        }
    }

    private static List<Object> scan(String text) {
        List<Object> first = null;
        int i = text.indexOf('[');
        while (i >= 0) {
            try (XContentParser p = parser(text.substring(i))) {
                List<Object> list = p.list();
                if (list.stream().anyMatch(e -> e instanceof Map)) {
                    return list;
                }
                if (first == null) {
                    first = list;
                }
            } catch (IOException e) {
                // not an array here; try the next bracket
            }
            i = text.indexOf('[', i + 1);
        }
        return first;
    }

    private static XContentParser parser(String json) throws IOException {
        return MediaTypeRegistry.JSON.xContent()
            .createParser(NamedXContentRegistry.EMPTY, DeprecationHandler.IGNORE_DEPRECATIONS, json);
    }

    private static String string(Object v) {
        return v instanceof String s && !s.isBlank() ? s.trim() : null;
    }

    private static String scalar(Object v) {
        if (v instanceof Number n) {
            return n.toString();
        }
        return string(v);
    }
}
