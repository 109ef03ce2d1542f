package io.obronor.memory.tool;

import io.skylite.core.common.Strings;
import io.skylite.core.xcontent.MediaTypeRegistry;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.memory.model.MemoryScope;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared parsing/serialisation helpers for the memory-backed agent tools:
 * scope extraction, tolerant int/bool/list parsing, metadata-JSON decoding,
 * and {@link ToXContentObject} serialisation for the tool's string reply.
 */
final class MemoryToolParams {

    // Scope-hierarchy arg names. Scope is passed flat, one tool argument per
    // level, rather than as a nested "scope" JSON object.
    static final String TENANT = "tenant";
    static final String NAMESPACE = "namespace";
    static final String AGENT = "agent";
    static final String SESSION = "session";
    static final String USER = "user";

    /**
     * The five scope fields as flat {@code string} parameter properties,
     * without surrounding braces, for splicing into a tool's parameter schema.
     */
    static final String SCOPE_PROPERTIES = """
            "tenant":{"type":"string","description":"Tenant/customer partition."},\
            "namespace":{"type":"string","description":"Collection/document-set namespace."},\
            "agent":{"type":"string","description":"Agent identifier."},\
            "session":{"type":"string","description":"Session/thread identifier."},\
            "user":{"type":"string","description":"User identifier."}""";

    private MemoryToolParams() {
    }

    /** Builds a {@link MemoryScope} from the flat scope-level args the model passed. */
    static MemoryScope scope(Map<String, String> params) {
        // A blank or whitespace-only value counts as unset, so the scope level is null rather than
        // "".
        return MemoryScope.builder()
                .tenant(blankToNull(get(params, TENANT)))
                .namespace(blankToNull(get(params, NAMESPACE)))
                .agent(blankToNull(get(params, AGENT)))
                .session(blankToNull(get(params, SESSION)))
                .user(blankToNull(get(params, USER)))
                .build();
    }

    static String get(Map<String, String> params, String key) {
        // A null map is allowed and behaves as if every argument were absent.
        return params == null ? null : params.get(key);
    }

    static boolean present(String v) {
        return v != null && !v.isBlank();
    }

    static String blankToNull(String v) {
        return present(v) ? v : null;
    }

    /** Tolerant int parse; falls back to the default when absent or malformed. */
    static int intOr(Map<String, String> params, String key, int dflt) {
        String v = get(params, key);
        if (!present(v)) {
            return dflt;
        }
        try {
            // Integer.parseInt rejects surrounding whitespace, so " 5 " needs the trim to parse as
            // 5. Non-numeric or out-of-range text such as "99999999999" falls back to the default.
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException ignored) {
            return dflt;
        }
    }

    /** Tolerant boolean parse. */
    static boolean boolOr(Map<String, String> params, String key, boolean dflt) {
        String v = get(params, key);
        // The default applies only when the value is absent or blank. Any other text except "true"
        // in any case, such as "yes", parses as false.
        return present(v) ? Boolean.parseBoolean(v.trim()) : dflt;
    }

    /** Comma/newline separated string-array arg. */
    static List<String> list(String v) {
        List<String> out = new ArrayList<>();
        if (present(v)) {
            // Commas and newlines both separate items, and empty pieces are dropped, so "a,,b\n c"
            // gives [a, b, c].
            for (String part : v.split("[,\\n]")) {
                String t = part.trim();
                if (!t.isEmpty()) {
                    out.add(t);
                }
            }
        }
        return out;
    }

    /** Decodes a JSON-object arg into a string map. */
    static Map<String, String> tags(String v) {
        // LinkedHashMap keeps the entries in the order the decoded map iterates them.
        Map<String, String> out = new LinkedHashMap<>();
        if (present(v)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> raw = Strings.fromJson(v, Map.class);
            if (raw != null) {
                // Non-string values are converted with String.valueOf, so a null value becomes the
                // string "null".
                raw.forEach((k, val) -> out.put(String.valueOf(k), String.valueOf(val)));
            }
        }
        return out;
    }

    /**
     * Serialises a {@link ToXContentObject} to a JSON string. Throws rather
     * than swallowing serialisation failures.
     */
    static String json(ToXContentObject obj) {
        // The builder is read with toString before try-with-resources closes it.
        try (XContentBuilder builder = MediaTypeRegistry.JSON.contentBuilder()) {
            obj.toXContent(builder, ToXContent.EMPTY_PARAMS);
            return builder.toString();
        } catch (IOException e) {
            throw new UncheckedIOException("failed to serialize memory tool response", e);
        }
    }
}
