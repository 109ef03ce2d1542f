/*
 * Exposes memory deletion as an agent tool. `run` turns the string parameters into a scope, an ids
 * list and a pinned_exempt flag, then sends a `MemoryForgetRequest` through the client with
 * `MemoryForgetAction`. It reports the deleted count as a String. The nested Factory is a
 * singleton that keeps the Client given to `init` and hands it to every tool it creates, so `init`
 * must come before `create`.
 */
package io.obronor.memory.tool;

import io.skylite.common.action.ActionListener;
import io.skylite.core.client.Client;
import io.skylite.memory.transport.MemoryForgetAction;
import io.skylite.memory.transport.MemoryForgetRequest;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.engine.tools.ToolAnnotation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@ToolAnnotation(MemoryForgetTool.TYPE)
public class MemoryForgetTool implements Tool {

    public static final String TYPE = "MemoryForgetTool";
    private static final String PINNED_EXEMPT_FIELD = "pinned_exempt";
    private static final String IDS_FIELD = "ids";
    private static final String DEFAULT_NAME = "memory_forget";
    private static final String DEFAULT_DESCRIPTION = "Use this tool to delete memories EITHER by specific ids OR by scope. "
            + "Provide a non-empty 'ids' list or at least one scope dimension (tenant/namespace/agent/session/user) so forget cannot wipe all memory. "
            + "When 'ids' is given (e.g. 'm-28fe5cf', comma- or newline-separated) only those memories are deleted, "
            + "and only where they also match the scope you pass (pass 'tenant' if they live under a tenant; "
            + "the default org is used otherwise) - a scope-wide delete is never also run. "
            + "Otherwise the whole scope is deleted, preserving pinned memories unless pinned_exempt=false. "
            + "Returns the number of memories deleted. "
            + "Do not use it to tidy or shorten a scope - memory_rollup summarises without deleting anything, and this is irreversible.";
    /**
     * The schema requires no property and rejects unknown ones. ids is declared as a single string
     * rather than an array, so a value such as "m-1,m-2" reaches `run` as one string and is handed
     * to `MemoryToolParams.list`.
     */
    private static final String DEFAULT_INPUT_SCHEMA = "{\"type\":\"object\",\"properties\":{" + MemoryToolParams.SCOPE_PROPERTIES + ",\"pinned_exempt\":{\"type\":\"boolean\",\"description\":\"When true (default), pinned memories are preserved.\"},\"ids\":{\"type\":\"string\",\"description\":\"Specific memory ids to delete (e.g. m-28fe5cf), comma- or newline-separated. May be given instead of a scope; pass tenant too if the memories are under a tenant.\"}},\"required\":[],\"additionalProperties\":false}";

    @Setter
    @Getter
    private String name = DEFAULT_NAME;

    @Getter
    @Setter
    private String description = DEFAULT_DESCRIPTION;

    /**
     * Mutable per-instance map that the constructor seeds with the input schema. The setter may
     * replace it, unlike the fixed map built by `Factory.getDefaultAttributes`.
     */
    @Getter
    @Setter
    private Map<String, Object> attributes;

    private final Client client;

    public MemoryForgetTool(Client client) {
        this.client = client;
        this.attributes = new HashMap<String, Object>();
        attributes.put("input_schema", DEFAULT_INPUT_SCHEMA);
    }

    public String getType() {
        return TYPE;
    }

    public String getVersion() {
        return null;
    }

    public boolean validate(Map<String, String> parameters) {
        // Requires a non-global scope or at least one explicit id, so forget cannot wipe all memory.
        return !MemoryToolParams.scope(parameters).isGlobal()
            || !MemoryToolParams.list(MemoryToolParams.get(parameters, IDS_FIELD)).isEmpty();
    }

    public <T> void run(Map<String, String> parameters, ActionListener<T> listener) {
        try {
            List<String> ids = MemoryToolParams.list(MemoryToolParams.get(parameters, IDS_FIELD));
            // Repeats the `validate` check because `run` never calls `validate` itself. The
            // refusal goes to the listener instead of being thrown, so callers see it the same way
            // as a failed delete.
            if (MemoryToolParams.scope(parameters).isGlobal() && ids.isEmpty()) {
                listener.onFailure(new IllegalArgumentException(
                        "memory_forget requires a non-global scope or a non-empty ids list"));
                return;
            }
            // pinned_exempt defaults to true when absent, so a scope-wide delete keeps pinned
            // memories unless the caller passes false. The ids list goes in as parsed, empty when
            // only a scope was given.
            MemoryForgetRequest request = new MemoryForgetRequest(
                    MemoryToolParams.scope(parameters),
                    MemoryToolParams.boolOr(parameters, PINNED_EXEMPT_FIELD, true),
                    ids);
            // On success the `MemoryForgetResponse`'s `deleted()` count
            // becomes the result; for example, 12 deletions yield "12". The unchecked cast to T
            // means callers receive a String whatever T they declared, and failures from the
            // action reach the same listener.
            client.execute(MemoryForgetAction.INSTANCE, request,
                    ActionListener.wrap(response -> listener.onResponse((T) Long.toString(response.deleted())),
                            listener::onFailure));
        } catch (Exception e) {
            // Errors raised while parsing parameters or building and sending the request end up
            // here, so the listener is the only way a result or an error leaves `run`.
            listener.onFailure(e);
        }
    }

    public static class Factory implements Tool.Factory<MemoryForgetTool> {
        /**
         * Lazily created singleton; volatile lets the unlocked first check in `getInstance` see a
         * fully built Factory.
         */
        private static volatile MemoryForgetTool.Factory INSTANCE;
        private Client client;

        public static MemoryForgetTool.Factory getInstance() {
            if (INSTANCE != null) return INSTANCE;
            // Locks on the outer tool class. The second null check stops two threads that both
            // passed the first check from each building a factory.
            synchronized (MemoryForgetTool.class) {
                if (INSTANCE == null) INSTANCE = new MemoryForgetTool.Factory();
                return INSTANCE;
            }
        }

        private Factory() {}

        /**
         * Stores the client passed to every later `create`; until this is called, created tools
         * get a null client.
         */
        public void init(Client client) {
            this.client = client;
        }

        @Override
        public MemoryForgetTool create(Map<String, Object> params) {
            // params is ignored, so every tool starts with the default name, description and
            // schema.
            return new MemoryForgetTool(client);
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
            return Map.of("input_schema", DEFAULT_INPUT_SCHEMA);
        }
    }
}
