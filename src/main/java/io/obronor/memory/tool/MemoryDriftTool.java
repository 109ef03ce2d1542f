/*
 * Exposes a memory drift check as an agent tool. run reads goal, constraints and response from the
 * string parameter map and rejects a call with none of them through the listener. Otherwise it
 * builds a MemoryDriftRequest, with a scope derived from the same map, and executes it through the
 * held client, converting the reply with json before handing it back. The nested Factory is a
 * lazily created singleton whose client must be set by init before create, because each tool it
 * creates receives that client.
 */
package io.obronor.memory.tool;

import io.skylite.common.action.ActionListener;
import io.skylite.core.client.Client;
import io.skylite.memory.transport.MemoryDriftAction;
import io.skylite.memory.transport.MemoryDriftRequest;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.engine.tools.ToolAnnotation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static io.obronor.memory.tool.MemoryToolParams.blankToNull;
import static io.obronor.memory.tool.MemoryToolParams.get;
import static io.obronor.memory.tool.MemoryToolParams.json;
import static io.obronor.memory.tool.MemoryToolParams.list;
import static io.obronor.memory.tool.MemoryToolParams.present;
import static io.obronor.memory.tool.MemoryToolParams.scope;

/**
 * ML Commons {@link Tool} that scores a response for topic drift via the Memory plugin
 * (see {@link MemoryDriftAction}): optionally (re)establishing the scope's goal + pinned constraints
 * and/or grading the given response against the scoped goal and pins. A request with neither to set
 * nor to check is rejected.
 */
@ToolAnnotation(MemoryDriftTool.TYPE)
public class MemoryDriftTool implements Tool {

    public static final String TYPE = "MemoryDriftTool";

    private static final String GOAL_FIELD = "goal";
    private static final String CONSTRAINTS_FIELD = "constraints";
    private static final String RESPONSE_FIELD = "response";

    private static final String DEFAULT_NAME = "memory_drift_check";
    private static final String DEFAULT_DESCRIPTION =
        "Use this tool to keep generation on the rails: optionally (re)establish a scope's goal and "
        + "constraints, and/or score a response for topic drift. Provide at least one of goal, "
        + "constraints, or response, scoped with tenant/namespace/agent/session/user. Returns the "
        + "drift verdict, score, and corrective texts as JSON. Do not use it to retrieve memories - "
        + "memory_recall does that; this scores a response and fetches nothing.";

    /**
     * The schema lists no required field, because the at-least-one rule is enforced in validate
     * and run instead. additionalProperties false limits callers to the scope properties plus
     * goal, constraints and response.
     */
    private static final String DEFAULT_INPUT_SCHEMA = "" +
        "{\"type\":\"object\",\"properties\":{" +
        MemoryToolParams.SCOPE_PROPERTIES + "," +
        "\"goal\":{\"type\":\"string\",\"description\":\"Stated objective to establish as the goal anchor.\"}," +
        "\"constraints\":{\"type\":\"string\",\"description\":\"Pinned constraints to establish, comma- or newline-separated.\"}," +
        "\"response\":{\"type\":\"string\",\"description\":\"Response text to score for drift.\"}" +
        "},\"required\":[],\"additionalProperties\":false}";

    private final Client client;
    private String name = DEFAULT_NAME;
    private String description = DEFAULT_DESCRIPTION;
    /**
     * Not final: setAttributes swaps in the whole map, so a replacement map carries input_schema
     * only if the caller put it there.
     */
    private Map<String, Object> attributes;

    public MemoryDriftTool(Client client) {
        this.client = client;
        this.attributes = new HashMap<>();
        this.attributes.put("input_schema", DEFAULT_INPUT_SCHEMA);
    }

    public String getType() { return TYPE; }
    public String getVersion() { return null; }
    @Override public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Map<String, Object> getAttributes() { return attributes; }
    public void setAttributes(Map<String, Object> attributes) { this.attributes = attributes; }

    /**
     * Validate: a drift check with nothing to set and nothing to score is meaningless, so require at
     * least one of goal, constraints or response. Scope is optional.
     */
    public boolean validate(Map<String, String> parameters) {
        // goal and response are tested with present while run uses blankToNull, and constraints
        // count only when list yields at least one entry.
        return present(get(parameters, GOAL_FIELD))
            || present(get(parameters, RESPONSE_FIELD))
            || !list(get(parameters, CONSTRAINTS_FIELD)).isEmpty();
    }

    public <T> void run(Map<String, String> parameters, ActionListener<T> listener) {
        // The try routes exceptions thrown synchronously by parameter parsing, request
        // construction or client.execute to the listener instead of the caller.
        try {
            String goal = blankToNull(get(parameters, GOAL_FIELD));
            List<String> constraints = list(get(parameters, CONSTRAINTS_FIELD));
            String response = blankToNull(get(parameters, RESPONSE_FIELD));
            // run repeats the rule so that a call that skipped validate still fails through the
            // listener and sends no empty request.
            if (goal == null && response == null && constraints.isEmpty()) {
                listener.onFailure(new IllegalArgumentException(
                    "memory_drift_check requires at least one of 'goal', 'constraints', or 'response'"));
                return;
            }
            MemoryDriftRequest request = new MemoryDriftRequest(
                scope(parameters), goal, constraints, response);
            // The call is asynchronous: the success branch casts json's result to T without
            // checking, and failures from the action are forwarded unchanged.
            client.execute(MemoryDriftAction.INSTANCE, request,
                ActionListener.wrap(
                    driftResponse -> listener.onResponse((T) json(driftResponse)),
                    listener::onFailure));
        } catch (Exception e) {
            listener.onFailure(e);
        }
    }

    public static class Factory implements Tool.Factory<MemoryDriftTool> {
        private Client client;
        /**
         * volatile makes the double-checked locking in getInstance sound, so a thread that reads a
         * non-null INSTANCE without locking sees a fully constructed Factory.
         */
        private static volatile Factory INSTANCE;

        private Factory() { }

        public static Factory getInstance() {
            if (INSTANCE != null) return INSTANCE;
            // The lock is the outer class's monitor, so concurrent first calls create exactly one
            // Factory.
            synchronized (MemoryDriftTool.class) {
                if (INSTANCE == null) INSTANCE = new Factory();
                return INSTANCE;
            }
        }

        /**
         * init mutates the shared singleton; tools created before it get a null client, and a
         * later init affects only tools created afterwards.
         */
        public void init(Client client) { this.client = client; }

        @Override
        public MemoryDriftTool create(Map<String, Object> params) {
            // params is ignored; each call yields a fresh tool with the default name, description
            // and attributes.
            return new MemoryDriftTool(client);
        }

        @Override public String getDefaultDescription() { return DEFAULT_DESCRIPTION; }
        @Override public String getDefaultType() { return TYPE; }
        public String getDefaultVersion() { return null; }
        @Override public Map<String, Object> getDefaultAttributes() {
            // Map.of returns an immutable map, unlike the mutable HashMap each tool starts with.
            return Map.of("input_schema", DEFAULT_INPUT_SCHEMA);
        }
    }
}
