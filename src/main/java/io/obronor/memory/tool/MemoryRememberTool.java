/*
 * Turns an agent's tool call into a memory write. run requires content that passes the presence
 * check and resolves an optional fact type. It reads role, pinned and tags through
 * MemoryToolParams, builds a MemoryRememberRequest with the caller's scope, and sends it through
 * the Client. The listener receives the new memory's id as a String, or an empty string when the
 * response has none. It also receives every failure, including an unknown fact type. The nested
 * Factory is a lazily created singleton that passes the client it got through init to each tool it
 * creates, so init must come first.
 */
package io.obronor.memory.tool;

import io.skylite.common.action.ActionListener;
import io.skylite.core.client.Client;
import io.skylite.memory.model.FactType;
import io.skylite.memory.transport.MemoryRememberAction;
import io.skylite.memory.transport.MemoryRememberRequest;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.engine.tools.ToolAnnotation;
import lombok.Getter;
import lombok.Setter;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Agent tool that lets an LLM agent <em>remember</em> a turn or observation into durable memory
 * through the {@link MemoryRememberAction}, returning the written memory id.
 */
@ToolAnnotation(MemoryRememberTool.TYPE)
public class MemoryRememberTool implements Tool {

    /**
     * One type key is used by the ToolAnnotation, getType and the factory's getDefaultType, so all
     * three agree.
     */
    public static final String TYPE = "MemoryRememberTool";

    private static final String CONTENT_FIELD = "content";
    private static final String ROLE_FIELD = "role";
    /**
     * Optional. parseFactType matches its text against the FactType wire names.
     */
    private static final String FACT_TYPE_FIELD = "fact_type";
    /**
     * Optional. When it is missing, the memory is written as not pinned.
     */
    private static final String PINNED_FIELD = "pinned";
    private static final String TAGS_FIELD = "tags";

    private static final String DEFAULT_NAME = "memory_remember";
    private static final String DEFAULT_DESCRIPTION = "Use this tool to record a turn or observation into durable memory within a tenancy scope. Provide 'content'; optionally scope with tenant/namespace/agent/session/user and set role, fact_type, pinned, and tags. Returns the written memory id. Do not use it to look memories up - memory_recall does that - and do not use it to condense ones already stored, which is memory_rollup, or to correct a fact already remembered, which is memory_curate (remembering a correction stores a contradiction beside the original).";
    /**
     * content is the only required key. tags is declared as a JSON object, but run receives it as
     * a string and hands it to MemoryToolParams.tags.
     */
    private static final String DEFAULT_INPUT_SCHEMA = "{\"type\":\"object\",\"properties\":{" + MemoryToolParams.SCOPE_PROPERTIES + ",\"content\":{\"type\":\"string\",\"description\":\"The turn/observation text to remember.\"},\"role\":{\"type\":\"string\",\"description\":\"Originating role, e.g. user or assistant.\"},\"fact_type\":{\"type\":\"string\",\"description\":\"Kind of fact: semantic, preference, summary, entity, or anchor.\"},\"pinned\":{\"type\":\"boolean\",\"description\":\"When true, the memory is exempt from eviction.\"},\"tags\":{\"type\":\"object\",\"description\":\"Arbitrary string key/value tags as a JSON object.\"}},\"required\":[\"content\"],\"additionalProperties\":false}";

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

    private final Client client;

    public MemoryRememberTool(Client client) {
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
     * Uses the same presence check on content as run. A call that passes validate can still fail
     * on an unknown fact_type.
     */
    public boolean validate(Map<String, String> parameters) {
        return MemoryToolParams.present(MemoryToolParams.get(parameters, CONTENT_FIELD));
    }

    public <T> void run(Map<String, String> parameters, ActionListener<T> listener) {
        try {
            String content = MemoryToolParams.get(parameters, CONTENT_FIELD);
            if (!MemoryToolParams.present(content)) {
                listener.onFailure(new IllegalArgumentException("memory_remember requires a non-blank '" + CONTENT_FIELD + "'"));
                return;
            }
            // Parsed before the request is built. An unknown fact type throws here, the catch
            // below turns it into a listener failure, and no write is sent.
            FactType factType = parseFactType(MemoryToolParams.get(parameters, FACT_TYPE_FIELD));
            // blankToNull turns a blank role into null, pinned falls back to false, and a missing
            // fact_type stays null.
            MemoryRememberRequest request = new MemoryRememberRequest(
                    MemoryToolParams.scope(parameters),
                    content,
                    MemoryToolParams.blankToNull(MemoryToolParams.get(parameters, ROLE_FIELD)),
                    factType,
                    MemoryToolParams.boolOr(parameters, PINNED_FIELD, false),
                    MemoryToolParams.tags(MemoryToolParams.get(parameters, TAGS_FIELD)));

            // The call is asynchronous, so run returns before the write completes.
            client.execute(MemoryRememberAction.INSTANCE, request, ActionListener.wrap(
                    response -> {
                        String id = response.memoryId();
                        // A missing id is sent as an empty string, so a successful write never
                        // gives the listener null. The string is cast to T, so the listener must
                        // expect a String.
                        listener.onResponse((T) (id == null ? "" : id));
                    },
                    listener::onFailure));
        } catch (Exception e) {
            // Errors thrown while building the request, such as the one from parseFactType, reach
            // the caller through the listener instead of being thrown.
            listener.onFailure(e);
        }
    }

    /**
     * Returns null when no fact type was given. Otherwise the text is trimmed and lowercased, so "
     * Preference " becomes "preference", and FactType.fromWire looks it up. A failed lookup is
     * thrown again with the raw text in the message and the first exception as its cause.
     */
    private static FactType parseFactType(String raw) {
        if (!MemoryToolParams.present(raw)) {
            return null;
        }
        try {
            // Locale.ROOT keeps the lowercasing independent of the JVM's default locale. Under
            // Turkish rules, for example, "I" would become a dotless i.
            return FactType.fromWire(raw.trim().toLowerCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("unknown " + FACT_TYPE_FIELD + ": " + raw, e);
        }
    }

    public static class Factory implements Tool.Factory<MemoryRememberTool> {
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
            synchronized (MemoryRememberTool.class) {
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
        public MemoryRememberTool create(Map<String, Object> params) {
            // params is ignored. Each tool gets the factory's current client plus the default
            // name, description and attributes.
            return new MemoryRememberTool(client);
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
