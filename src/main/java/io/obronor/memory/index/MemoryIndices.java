/*
 * Builds the names of the memory plugin's per-org indices and aliases, and loads their JSON
 * mappings and retention policies from classpath resources. The long-term mapping is rendered by
 * text substitution on mem_longterm.json. The dimension placeholder is replaced first, then the
 * hnsw method block is swapped to suit a VectorEncoding, and the routed variant also strips the
 * _source excludes and inserts routing entries. Each step throws if the text it anchors on is
 * absent. vectorEncodingOf and mapsBinaryQuantized go the other way, reading an existing index's
 * mapping back through the path helper.
 */
package io.obronor.memory.index;

import io.skylite.core.cluster.metadata.IndexMetadata;
import io.skylite.core.cluster.metadata.MappingMetadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MemoryIndices {

    // Index and alias names
    public static final String WORKING_ALIAS      = ".plugins-memory-working";
    public static final String LONG_TERM_INDEX    = ".plugins-memory-longterm";
    public static final String ANCHORS_INDEX      = ".plugins-memory-anchors";
    public static final String SYSTEM_INDEX_PATTERN = ".plugins-memory-*";

    // System indices
    public static final String ORGS_INDEX     = ".plugins-memory-orgs";
    public static final String USERS_INDEX    = ".plugins-memory-users";
    public static final String USAGE_INDEX    = ".plugins-memory-usage";
    public static final String AUDIT_INDEX    = ".plugins-memory-audit";
    public static final String CONVERSATIONS_INDEX = ".plugins-memory-conversations";
    public static final String MESSAGES_INDEX = ".plugins-memory-messages";
    public static final String CURATE_PROFILES_INDEX = ".plugins-memory-curate-profiles";
    public static final String LEARN_INDEX    = ".plugins-memory-learn";
    public static final String RELAYOUT_INDEX = ".plugins-memory-relayout";
    /**
     * Must stay equal to the literal "__r" in the GENERATION pattern, because nextGeneration
     * builds names with this constant and generationBase parses them with the regex.
     */
    public static final String GENERATION_SEPARATOR = "__r";

    private MemoryIndices() {}

    public static String longTermAlias(String org) {
        return ".plugins-memory-longterm-" + org;
    }

    public static String workingIndex(String org) {
        return ".plugins-memory-working-" + org;
    }

    public static String anchorsIndexFor(String org) {
        return ".plugins-memory-anchors-" + org;
    }

    /**
     * The generation suffix is not part of this name. For example, org "a" and model "Foo Bar 2"
     * give ".plugins-memory-longterm-a__foo-bar-2".
     */
    public static String longTermConcrete(String org, String model) {
        return longTermAlias(org) + "__" + slug(model);
    }

    // Concrete long-term indices carry a `__r<generation>` suffix (no suffix =
    // generation 1).
    private static final Pattern GENERATION = Pattern.compile("^(.*)__r(\\d+)$");

    /**
     * For example, "x__r2" becomes "x__r3", and "x" becomes "x__r2" because an unsuffixed name
     * counts as generation 1. A digit run too long for a long makes Long.parseLong throw
     * NumberFormatException.
     */
    public static String nextGeneration(String concrete) {
        Matcher m = GENERATION.matcher(concrete);
        if (m.matches()) {
            return m.group(1) + GENERATION_SEPARATOR + (Long.parseLong(m.group(2)) + 1);
        }
        return concrete + GENERATION_SEPARATOR + 2;
    }

    /**
     * Strips one trailing generation suffix, so "x__r5" and "x" both give "x". This is how
     * successive generations of one concrete index are matched to each other.
     */
    public static String generationBase(String concrete) {
        Matcher m = GENERATION.matcher(concrete);
        return m.matches() ? m.group(1) : concrete;
    }

    public static String slug(String model) {
        if (model == null || model.isBlank()) {
            return "default";
        }
        // Lower-casing uses Locale.ROOT, so the result does not depend on the JVM's default
        // locale. Runs of non-alphanumerics collapse to a single hyphen, then edge hyphens are
        // trimmed. For example, "  BGE/Large_v1.5 " becomes "-bge-large-v1-5-" and then
        // "bge-large-v1-5". Input made only of symbols, such as "///", ends empty and maps to
        // "default", the same slug as null or blank input.
        String s = model.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("(^-+|-+$)", "");
        return s.isEmpty() ? "default" : s;
    }

    public static final String WORKING_RETENTION_POLICY   = "mem-working-retention";
    public static final String LONG_TERM_RETENTION_POLICY = "mem-longterm-retention";

    // Dimension placeholder in mem_longterm.json, replaced with the requested dimension.
    private static final String DIMENSION_PLACEHOLDER = "\"dimension\": 768";

    // The hnsw method block in mem_longterm.json, replaced for the non-float encodings.
    private static final String HNSW_METHOD =
        "\"name\": \"hnsw\",\n        \"engine\": \"lucene\",\n        \"parameters\": { \"ef_construction\": 128, \"m\": 16 }";

    public static String longTermMapping(int dimension) {
        // FLOAT keeps the resource's hnsw block unchanged. DEFAULT_VECTOR_ENCODING is a separate
        // constant and is not consulted here.
        return longTermMapping(dimension, VectorEncoding.FLOAT);
    }

    public static final VectorEncoding DEFAULT_VECTOR_ENCODING = VectorEncoding.FLAT;

    /**
     * How the per-fact {@code memory_embedding} vectors are laid out: an HNSW graph or
     * flat, each with or without the 1-bit {@code bbq} encoder.
     */
    public enum VectorEncoding {
        /** HNSW graph + 1-bit BBQ. */
        BBQ("bbq", /* graph */ true, /* oneBit */ true),
        /** HNSW graph + full float precision. */
        FLOAT("float", /* graph */ true, /* oneBit */ false),
        /** Flat + full float precision. */
        FLAT("flat", /* graph */ false, /* oneBit */ false),
        /** Flat + 1-bit BBQ. */
        BBQ_FLAT("bbq_flat", /* graph */ false, /* oneBit */ true);

        private final String wire;
        private final boolean graph;
        private final boolean oneBit;

        VectorEncoding(String wire, boolean graph, boolean oneBit) {
            this.wire = wire;
            this.graph = graph;
            this.oneBit = oneBit;
        }

        /** Stable wire value of this encoding. */
        public String wire() {
            return wire;
        }

        /** True for the HNSW-graph layouts ({@link #BBQ} / {@link #FLOAT}). */
        public boolean hasGraph() {
            return graph;
        }

        /** True when the method carries the {@code bbq} encoder. */
        public boolean oneBit() {
            return oneBit;
        }

        /** Resolve the wire value back to a constant; unknown values are rejected. */
        public static VectorEncoding fromWire(String value) {
            for (VectorEncoding e : values()) {
                // The match ignores case and surrounding whitespace, so " BBQ " resolves to BBQ. A
                // null value is compared as an empty string, which matches no constant and ends in
                // the exception below.
                if (e.wire.equalsIgnoreCase(value == null ? "" : value.trim())) {
                    return e;
                }
            }
            throw new IllegalArgumentException("unknown memory vector encoding ["
                + value + "]; expected one of [bbq, float, flat, bbq_flat]");
        }

        /**
         * Classify a mapping by its written {@code method.name} and the name of its
         * encoder, if any.
         */
        static VectorEncoding of(String method, String encoder) {
            // Only the exact lower-case strings count. "BBQ" or "Flat" read from a mapping fall
            // through to FLOAT.
            boolean oneBit = "bbq".equals(encoder);
            if ("flat".equals(method)) {
                return oneBit ? BBQ_FLAT : FLAT;
            }
            return oneBit ? BBQ : FLOAT; // hnsw catch-all; unknown methods also land here
        }
    }

    public static String workingMapping() {
        return resource("/mappings/mem_working.json");
    }

    /**
     * Render the long-term mapping for the given embedding dimension, with the hnsw
     * method block swapped for the one the encoding needs.
     */
    public static String longTermMapping(int dimension, VectorEncoding encoding) {
        // Zero and negative dimensions are rejected before any resource is read.
        if (dimension <= 0) {
            throw new IllegalArgumentException("embedding dimension must be positive, was " + dimension);
        }
        // The resource is read from the classpath again on every call; nothing is cached.
        String base = resource("/mappings/mem_longterm.json");
        if (! base.contains(DIMENSION_PLACEHOLDER)) {
            throw new IllegalStateException("mem_longterm.json is missing the expected dimension placeholder");
        }
        String mapping = base.replace(DIMENSION_PLACEHOLDER, "\"dimension\": " + dimension);
        // The resource already carries the float hnsw block, so FLOAT returns here. That is why
        // the FLOAT arm of the switch below can only throw.
        if (encoding == VectorEncoding.FLOAT) {
            return mapping;
        }
        if (! mapping.contains(HNSW_METHOD)) {
            throw new IllegalStateException("mem_longterm.json is missing the expected hnsw method block");
        }
        // BBQ keeps the hnsw parameters and adds the encoder inside them, FLAT drops the
        // parameters object entirely, and BBQ_FLAT keeps only the encoder. These method.name and
        // parameters.encoder.name paths are exactly what vectorEncodingOf reads back, so the two
        // must change together.
        String method = switch (encoding) {
            case BBQ -> "\"name\": \"hnsw\",\n        \"engine\": \"lucene\",\n"
                + "        \"parameters\": { \"ef_construction\": 128, \"m\": 16, \"encoder\": { \"name\": \"bbq\" } }";
            case FLOAT -> throw new AssertionError("returned above");
            case FLAT -> "\"name\": \"flat\",\n        \"engine\": \"lucene\"";
            case BBQ_FLAT -> "\"name\": \"flat\",\n        \"engine\": \"lucene\",\n"
                + "        \"parameters\": { \"encoder\": { \"name\": \"bbq\" } }";
        };
        // String.replace swaps every occurrence, although the check above only guarantees that at
        // least one exists.
        return mapping.replace(HNSW_METHOD, method);
    }

    /**
     * The marker includes its trailing comma, so text inserted before it keeps the JSON valid. The
     * meta marker opens the _meta object, so inserted keys become its first entries.
     */
    private static final String STRICT_MARKER    = "\"dynamic\": \"strict\",";
    private static final String META_MARKER      = "\"_meta\": {";

    public static String longTermMapping(int dimension, boolean routed) {
        return longTermMapping(dimension, routed, VectorEncoding.FLOAT);
    }

    /**
     * {@link #longTermMapping(int, VectorEncoding)} without the legacy {@code _source}
     * excludes, and, when {@code routed}, with the routing scheme in {@code _meta} and
     * {@code _routing} required.
     */
    public static String longTermMapping(int dimension, boolean routed, VectorEncoding encoding) {
        // The dimension check and the encoding swap happen first, so all the IllegalStateException
        // checks of the two-argument form still apply here.
        String legacy = longTermMapping(dimension, encoding);
        // New indices drop the legacy _source excludes.
        String mapping = SOURCE_EXCLUDES.matcher(legacy).replaceFirst("");
        // An unchanged string means the regex matched nothing.
        if (mapping.equals(legacy)) {
            throw new IllegalStateException("mem_longterm.json is missing the _source excludes"
                + " new indices drop");
        }
        if (! routed) {
            return mapping;
        }
        if (! mapping.contains(STRICT_MARKER) || ! mapping.contains(META_MARKER)) {
            throw new IllegalStateException("mem_longterm.json is missing the markers the routed"
                + " layout is inserted at");
        }
        // For example, "_meta": { gains "memory_routing": "user_namespace_v1" as its first key,
        // and "_routing": { "required": true } is placed just before "dynamic": "strict". That
        // _routing block is what MemoryLayout.isRouted later sees as routingRequired.
        return mapping.replace(META_MARKER, META_MARKER + "\n    \""
                + MemoryLayout.META_ROUTING + "\": \"" + MemoryLayout.ROUTING_SCHEME + "\",")
                      .replace(STRICT_MARKER, "\"_routing\": { \"required\": true },\n  "
                + STRICT_MARKER);
    }

    /** Matches the {@code _source} excludes block together with its trailing comma. */
    private static final Pattern SOURCE_EXCLUDES =
            Pattern.compile("\"_source\"\\s*:\\s*\\{\\s*\"excludes\"\\s*:\\s*\\[[^\\]]*\\]\\s*\\},\\s*");

    /**
     * The index's vector encoding as it was written, read back from the mapping
     * {@code method} block — {@code null} when the index has no usable mapping.
     */
    public static VectorEncoding vectorEncodingOf(IndexMetadata index) {
        // A null index and an index without a mapping both give null.
        MappingMetadata mapping = index == null ? null : index.mapping();
        if (mapping == null) {
            return null;
        }
        Map<String, Object> source = mapping.sourceAsMap();
        // path yields null if any level is missing or is not a map, so a field without a method
        // block also gives null.
        Object method = path(source, "properties", "memory_embedding", "method");
        if (! (method instanceof Map)) {
            return null;
        }
        Object name = ((Map<?, ?>) method).get("name");
        Object encoder = path(source, "properties", "memory_embedding", "method", "parameters", "encoder");
        // A missing method name reaches of as null and lands in the hnsw branch, giving FLOAT or
        // BBQ. An encoder that is not a map counts as no encoder.
        return VectorEncoding.of(name == null ? null : name.toString(),
                encoder instanceof Map<?, ?> e ? (String) e.get("name") : null);
    }

    /**
     * True when {@code index}'s {@code memory_embedding} method carries the {@code bbq}
     * encoder; a missing mapping gives {@code false}.
     */
    public static boolean mapsBinaryQuantized(IndexMetadata index) {
        // Unlike vectorEncodingOf, only the encoder name is examined, so this is true exactly for
        // the BBQ and BBQ_FLAT layouts longTermMapping writes.
        MappingMetadata mapping = index == null ? null : index.mapping();
        if (mapping == null) {
            return false;
        }
        Object encoder = path(mapping.sourceAsMap(), "properties", "memory_embedding",
                "method", "parameters", "encoder");
        return encoder instanceof Map<?, ?> e && "bbq".equals(e.get("name"));
    }

    /**
     * Walks nested maps one key at a time and stops with null at the first node that is not a map.
     * A null root therefore gives null, and an empty key list returns the root itself.
     */
    private static Object path(Map<String, Object> root, String... keys) {
        Object node = root;
        for (String key : keys) {
            if (! (node instanceof Map<?, ?> m)) {
                return null;
            }
            node = m.get(key);
        }
        return node;
    }

    public static String anchorsMapping() {
        return resource("/mappings/mem_anchors.json");
    }

    public static String workingRetentionPolicy() {
        return resource("/policies/mem_working_retention.json");
    }

    public static String longTermRetentionPolicy() {
        return resource("/policies/mem_longterm_retention.json");
    }

    // Per-org audit-log index.
    public static String auditIndex(String org) {
        return ".plugins-memory-audit-" + org;
    }

    public static String auditIndexPattern() {
        return ".plugins-memory-audit-*";
    }

    public static String auditMapping() {
        return resource("/mappings/mem_audit.json");
    }

    // Per-org conversation and message stores.
    public static String conversationsIndex(String org) {
        return ".plugins-memory-conversations-" + org;
    }

    public static String messagesIndex(String org) {
        return ".plugins-memory-messages-" + org;
    }

    public static String conversationsMapping() {
        return resource("/mappings/mem_conversations.json");
    }

    public static String messagesMapping() {
        return resource("/mappings/mem_messages.json");
    }

    private static String resource(String path) {
        // The leading slash makes the path absolute from the classpath root, and
        // try-with-resources closes the stream on every path.
        try (InputStream in = MemoryIndices.class.getResourceAsStream(path)) {
            if (in == null) {
                // A missing resource is a packaging error, so it surfaces as
                // IllegalStateException. Read failures are wrapped in UncheckedIOException so that
                // callers handle no checked exception.
                throw new IllegalStateException("missing memory resource on classpath: " + path);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("failed to load memory resource: " + path, e);
        }
    }
}
