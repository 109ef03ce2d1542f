/*
 * Turns an agent's tool call into a memory recall. run reads the string parameters, checks that a
 * query is present and parses an optional decay half-life. It then builds a MemoryRecallRequest
 * from the caller's scope, the query and a result cap, and sends it through the Client. The
 * response's result is turned into JSON by MemoryToolParams.json and passed to the listener, and
 * every failure (a bad parameter or a failed action) reaches that same listener. The nested
 * Factory is a lazily built singleton that needs a Client through init before create, because each
 * tool keeps the client it was built with.
 */
package io.obronor.memory.tool;

import io.skylite.common.action.ActionListener;
import io.skylite.core.client.Client;
import io.skylite.memory.transport.MemoryRecallAction;
import io.skylite.memory.transport.MemoryRecallRequest;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.engine.tools.ToolAnnotation;
import lombok.Getter;
import lombok.Setter;

import java.util.HashMap;
import java.util.Map;

/**
 * Agent tool that lets an LLM agent <em>recall</em> its memory for a query through the
 * {@link MemoryRecallAction}: hybrid lexical+vector retrieval with recency decay, returned as JSON.
 */
@ToolAnnotation(MemoryRecallTool.TYPE)
public class MemoryRecallTool implements Tool {

    /**
     * One type key is used by the ToolAnnotation, getType and the factory's getDefaultType, so all
     * three report the same identifier.
     */
    public static final String TYPE = "MemoryRecallTool";

    private static final String QUERY_FIELD = "query";
    private static final String K_FIELD = "k";
    /**
     * Key of the optional half-life. The schema lets 0 mean no decay, and when the key is absent
     * the request carries null.
     */
    private static final String DECAY_FIELD = "decay_half_life_days";

    private static final String DEFAULT_NAME = "memory_recall";
    private static final String DEFAULT_DESCRIPTION = "Use this tool to recall the most relevant memories for a query within a tenancy scope, using hybrid lexical+vector retrieval with recency decay. Provide 'query'; optionally scope with tenant/namespace/agent/session/user and cap results with 'k'. Returns the recalled memories as JSON. Do not use it to write a memory - memory_remember does that - and do not use it to score a response for drift, which is memory_drift_check.";
    /**
     * The JSON Schema is shown to the agent under the input_schema attribute. query is its only
     * required key, and additionalProperties is false.
     */
    private static final String DEFAULT_INPUT_SCHEMA = "{\"type\":\"object\",\"properties\":{" + MemoryToolParams.SCOPE_PROPERTIES + ",\"query\":{\"type\":\"string\",\"description\":\"Natural-language query to recall against.\"},\"k\":{\"type\":\"integer\",\"description\":\"Maximum number of memories to return.\"},\"decay_half_life_days\":{\"type\":\"number\",\"description\":\"Recency half-life in days for this recall; 0 means no decay (for facts that do not age). Omit for the configured default.\"}},\"required\":[\"query\"],\"additionalProperties\":false}";

    @Setter
    @Getter
    private String name = DEFAULT_NAME;

    @Setter
    @Getter
    private String description = DEFAULT_DESCRIPTION;

    /**
     * Starts as a mutable map that holds only input_schema. The setter replaces the whole map.
     */
    @Setter
    @Getter
    private Map<String, Object> attributes;

    /**
     * Taken from the factory at construction time, and used by every run.
     */
    private final Client client;

    public MemoryRecallTool(Client client) {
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

    /**
     * Uses the same presence check on query as run. A call that passes validate can still fail in
     * run on a non-numeric decay value.
     */
    public boolean validate(Map<String, String> parameters) {
        return MemoryToolParams.present(MemoryToolParams.get(parameters, QUERY_FIELD));
    }

    public <T> void run(Map<String, String> parameters, ActionListener<T> listener) {
        try {
            String query = MemoryToolParams.get(parameters, QUERY_FIELD);
            if (!MemoryToolParams.present(query)) {
                listener.onFailure(new IllegalArgumentException("memory_recall requires a non-blank '" + QUERY_FIELD + "'"));
                return;
            }
            // When the key is absent the value stays null. " 7 " is trimmed and becomes 7.0, while
            // a non-numeric value such as "soon" fails the call before any request is built. No
            // range check happens here, so a negative number is passed on as it is.
            String decayRaw = MemoryToolParams.get(parameters, DECAY_FIELD);
            Double decayHalfLifeDays = null;
            if (MemoryToolParams.present(decayRaw)) {
                try {
                    decayHalfLifeDays = Double.parseDouble(decayRaw.trim());
                } catch (NumberFormatException e) {
                    listener.onFailure(new IllegalArgumentException("memory_recall '" + DECAY_FIELD + "' must be a number"));
                    return;
                }
            }
            // k falls back to 10 through intOr's default argument. This tool leaves both null
            // arguments unset.
            MemoryRecallRequest request = new MemoryRecallRequest(
                    MemoryToolParams.scope(parameters),
                    query,
                    MemoryToolParams.intOr(parameters, K_FIELD, 10),
                    null,
                    null,
                    decayHalfLifeDays);

            // The call is asynchronous, so run returns before the recall finishes. The JSON string
            // is cast to T, which means the listener must expect a String.
            client.execute(MemoryRecallAction.INSTANCE, request, ActionListener.wrap(
                    response -> listener.onResponse((T) MemoryToolParams.json(response.result())),
                    listener::onFailure));
        } catch (Exception e) {
            // Anything thrown while building or sending the request, for example from scope or
            // intOr, reaches the caller through the listener instead of being thrown.
            listener.onFailure(e);
        }
    }

    public static class Factory implements Tool.Factory<MemoryRecallTool> {
        private static volatile Factory INSTANCE;

        private Client client;

        private Factory() {
        }

        /**
         * Double-checked locking: once INSTANCE exists, the volatile read skips the lock. The
         * second null check under the lock stops two threads from each creating a factory.
         */
        public static Factory getInstance() {
            if (INSTANCE != null) {
                return INSTANCE;
            }
            synchronized (MemoryRecallTool.class) {
                if (INSTANCE == null) {
                    INSTANCE = new Factory();
                }
                return INSTANCE;
            }
        }

        /**
         * Must be called before create. Until then client is null, and create hands that null to
         * every tool it builds.
         */
        public void init(Client client) {
            this.client = client;
        }

        @Override
        public MemoryRecallTool create(Map<String, Object> params) {
            // params is ignored. Each tool gets the factory's current client plus the default
            // name, description and attributes.
            return new MemoryRecallTool(client);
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
            // Returns an immutable Map.of, unlike the mutable attributes map each tool builds for
            // itself.
            return Map.of("input_schema", DEFAULT_INPUT_SCHEMA);
        }
    }
}
