/*
 * Exposes memory rollup as an agent tool: its name, description and JSON input schema are
 * published through getters, and an attributes map is seeded with the schema at construction. run
 * checks the scope, builds a MemoryRollupRequest from the string parameters and sends it
 * asynchronously through the client. It then hands the JSON form of the response, or any failure,
 * to the caller's listener. A lazily created singleton Factory holds one client and hands it to
 * every tool it creates, so init should be called before create.
 */
package io.obronor.memory.tool;

import io.skylite.common.action.ActionListener;
import io.skylite.core.client.Client;
import io.skylite.memory.transport.MemoryRollupAction;
import io.skylite.memory.transport.MemoryRollupRequest;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.engine.tools.ToolAnnotation;

import java.util.HashMap;
import java.util.Map;

/**
 * Agent tool that consolidates aged long-term memories in a scope into a
 * single summary memory through {@link MemoryRollupAction}.
 *
 * <p>The scope must be non-global (at least one scope dimension set), so a
 * rollup never sweeps every tenant at once. {@code older_than_days} and
 * {@code max_sources} are optional, defaulting to 30 and 100. Returns the
 * rollup result as JSON.
 */
@ToolAnnotation(MemoryRollupTool.TYPE)
public class MemoryRollupTool implements Tool {

    /** Tool {@code type} identifier. */
    public static final String TYPE = "MemoryRollupTool";

    /**
     * Parameter keys read in run; they match the property names declared in DEFAULT_INPUT_SCHEMA.
     */
    private static final String OLDER_THAN_DAYS_FIELD = "older_than_days";
    private static final String MAX_SOURCES_FIELD = "max_sources";

    /**
     * Package-private fallbacks that run passes to intOr for the two optional numeric parameters.
     */
    static final int DEFAULT_OLDER_THAN_DAYS = 30;
    static final int DEFAULT_MAX_SOURCES = 100;

    private static final String DEFAULT_NAME = "memory_rollup";
    // Names the sibling tools an agent is most likely to confuse it with
    // (memory_remember, memory_forget).
    private static final String DEFAULT_DESCRIPTION = "Use this tool to consolidate aged long-term memories in a scope "
        + "into a single summary memory. A non-global scope is required so a rollup can never "
        + "sweep every tenant at once. Optionally set older_than_days and max_sources. Returns "
        + "the rollup result as JSON. Do not use it to record something new - memory_remember "
        + "does that - and do not use it to remove memories, which is memory_forget; a rollup "
        + "summarises what is already there and deletes nothing.";

    // No field is required by the schema itself; the non-global scope
    // requirement is checked in validate() and run().
    private static final String DEFAULT_INPUT_SCHEMA =
        "{"
            + "\"type\":\"object\","
            + "\"properties\":{"
            + MemoryToolParams.SCOPE_PROPERTIES + ","
            + "\"older_than_days\":{\"type\":\"integer\",\"description\":\"Only memories older than this many days are eligible.\"},"
            + "\"max_sources\":{\"type\":\"integer\",\"description\":\"Cap on the number of source memories folded in one pass.\"}"
            + "},"
            + "\"required\":[],"
            + "\"additionalProperties\":false"
            + "}";

    /**
     * Both start at the defaults and can be replaced through the setters, but the Factory always
     * reports DEFAULT_DESCRIPTION regardless.
     */
    private String name = DEFAULT_NAME;
    private String description = DEFAULT_DESCRIPTION;
    /**
     * A mutable HashMap holding only input_schema; setAttributes swaps in the caller's map as
     * given, so the schema entry survives only if that map carries it.
     */
    private Map<String, Object> attributes;

    private final Client client;

    public MemoryRollupTool(Client client) {
        this.client = client;
        this.attributes = new HashMap<>();
        this.attributes.put("input_schema", DEFAULT_INPUT_SCHEMA);
    }

    public String getType() {
        return TYPE;
    }

    public String getVersion() {
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    /**
     * Only the scope is checked here; older_than_days and max_sources are not inspected until run
     * parses them.
     */
    public boolean validate(Map<String, String> parameters) {
        // Only reject a fully-empty scope up front.
        return !MemoryToolParams.scope(parameters).isGlobal();
    }

    @SuppressWarnings("unchecked")
    public <T> void run(Map<String, String> parameters, ActionListener<T> listener) {
        try {
            // run repeats the scope check instead of relying on validate, so a global scope
            // becomes an IllegalArgumentException on the listener and no request is sent.
            if (MemoryToolParams.scope(parameters).isGlobal()) {
                listener.onFailure(new IllegalArgumentException(
                    "memory_rollup requires a non-global scope (set at least one scope dimension)"));
                return;
            }
            // The scope is parsed a second time here. For example, with neither numeric key
            // present, the request carries 30 days and 100 sources.
            MemoryRollupRequest request = new MemoryRollupRequest(
                MemoryToolParams.scope(parameters),
                MemoryToolParams.intOr(parameters, OLDER_THAN_DAYS_FIELD, DEFAULT_OLDER_THAN_DAYS),
                MemoryToolParams.intOr(parameters, MAX_SOURCES_FIELD, DEFAULT_MAX_SOURCES));
            // The call is asynchronous, so run returns before the result arrives. The response is
            // converted by MemoryToolParams.json and cast unchecked to T, so callers must expect
            // whatever type json returns.
            client.execute(MemoryRollupAction.INSTANCE, request, ActionListener.wrap(
                r -> listener.onResponse((T) MemoryToolParams.json(r)),
                listener::onFailure));
        } catch (Exception e) {
            // Exceptions from parameter parsing, request building or execute itself are routed to
            // the listener rather than thrown to the caller.
            listener.onFailure(e);
        }
    }

    public static class Factory implements Tool.Factory<MemoryRollupTool> {
        private Client client;

        /**
         * Volatile so that the unlocked first read in getInstance sees a fully constructed Factory
         * once another thread publishes it.
         */
        private static volatile MemoryRollupTool.Factory INSTANCE;

        private Factory() { }

        public static MemoryRollupTool.Factory getInstance() {
            if (INSTANCE != null) {
                return INSTANCE;
            }
            // Locks on the outer class object; the second null check stops two threads that both
            // saw null from each creating a Factory.
            synchronized (MemoryRollupTool.class) {
                if (INSTANCE == null) {
                    INSTANCE = new MemoryRollupTool.Factory();
                }
                return INSTANCE;
            }
        }

        /**
         * Tools created before this call keep the client they were built with; until init runs,
         * create passes a null client.
         */
        public void init(Client client) {
            this.client = client;
        }

        @Override
        public MemoryRollupTool create(Map<String, Object> params) {
            return new MemoryRollupTool(client);
        }

        @Override
        public String getDefaultDescription() {
            return DEFAULT_DESCRIPTION;
        }

        @Override
        public String getDefaultType() {
            return TYPE;
        }

        public String getDefaultVersion() {
            return null;
        }

        @Override
        public Map<String, Object> getDefaultAttributes() {
            // Returns an immutable Map.of, unlike the mutable HashMap each tool instance builds
            // for itself.
            return Map.of("input_schema", DEFAULT_INPUT_SCHEMA);
        }
    }
}
