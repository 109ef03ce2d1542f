/*
 * Exposes cancellation of a memory_learn job as an agent tool. `run` builds a
 * `MemoryLearnJobRequest` from the scope parameters and job_id, sends it with
 * `MemoryLearnCancelAction`, and passes the response, rendered by `MemoryToolParams.json`, to the
 * listener as a String. The nested Factory is a singleton holding the Client from `init` and
 * giving it to each tool it creates.
 */
package io.obronor.memory.tool;

import io.skylite.common.action.ActionListener;
import io.skylite.core.client.Client;
import io.skylite.memory.transport.MemoryLearnCancelAction;
import io.skylite.memory.transport.MemoryLearnJobRequest;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.engine.tools.ToolAnnotation;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Cancels one of the calling user's memory_learn jobs at its next batch boundary.
 */
@ToolAnnotation(MemoryLearnCancelTool.TYPE)
public class MemoryLearnCancelTool implements Tool {

    public static final String TYPE = "MemoryLearnCancelTool";
    private static final String DEFAULT_NAME = "memory_learn_cancel";
    /**
     * Package-visible, like the schema below, so other classes in this package can read it.
     */
    static final String DEFAULT_DESCRIPTION = "Use this tool to stop one of the calling user's memory_learn "
            + "jobs at its next batch boundary. What it already saved stays saved, and running memory_learn "
            + "again with the same job_id resumes it. "
            + "Do not use it to read a job's progress - memory_learn_status does that.";
    /**
     * job_id is the only required property. Its pattern allows a lowercase letter or digit first,
     * then up to 63 lowercase letters, digits, underscores or hyphens, so 64 characters at most.
     * The scope properties are optional and unknown properties are rejected.
     */
    static final String DEFAULT_INPUT_SCHEMA = "{\"type\":\"object\",\"properties\":{"
            + MemoryToolParams.SCOPE_PROPERTIES + ","
            + "\"job_id\":{\"type\":\"string\",\"pattern\":\"^[a-z0-9][a-z0-9_-]{0,63}$\",\"description\":\"The job id memory_learn returned.\"}"
            + "},\"required\":[\"job_id\"],\"additionalProperties\":false}";

    @Setter
    @Getter
    private String name = DEFAULT_NAME;

    @Getter
    @Setter
    private String description = DEFAULT_DESCRIPTION;

    @Getter
    @Setter
    private Map<String, Object> attributes;

    private final Client client;

    public MemoryLearnCancelTool(Client client) {
        this.client = client;
        this.attributes = new HashMap<>();
        attributes.put("input_schema", DEFAULT_INPUT_SCHEMA);
    }

    public String getType() {
        return TYPE;
    }

    public String getVersion() {
        return null;
    }

    public boolean validate(Map<String, String> parameters) {
        // Only checks that job_id is present; the schema pattern is not enforced here, and `run`
        // does not call this method.
        return MemoryToolParams.present(MemoryToolParams.get(parameters, "job_id"));
    }

    public <T> void run(Map<String, String> parameters, ActionListener<T> listener) {
        try {
            // The same request type serves the status tool; only the action chosen below makes
            // this a cancel.
            MemoryLearnJobRequest request = new MemoryLearnJobRequest(
                    MemoryToolParams.scope(parameters),
                    MemoryToolParams.get(parameters, "job_id"));
            // The `MemoryLearnResponse` is turned into JSON text, and the
            // unchecked cast to T hands the listener a String. Failures from the action reach the
            // same listener.
            client.execute(MemoryLearnCancelAction.INSTANCE, request,
                    ActionListener.wrap(response -> listener.onResponse(
                            (T) MemoryToolParams.json(response)), listener::onFailure));
        } catch (Exception e) {
            // Errors raised while building or sending the request also go to the listener rather
            // than propagating to the caller.
            listener.onFailure(e);
        }
    }

    public static class Factory implements Tool.Factory<MemoryLearnCancelTool> {
        /**
         * volatile lets `getInstance` return an already built Factory without taking the lock.
         */
        private static volatile MemoryLearnCancelTool.Factory INSTANCE;
        private Client client;

        public static MemoryLearnCancelTool.Factory getInstance() {
            if (INSTANCE != null) return INSTANCE;
            synchronized (MemoryLearnCancelTool.class) {
                if (INSTANCE == null) INSTANCE = new MemoryLearnCancelTool.Factory();
                return INSTANCE;
            }
        }

        private Factory() {}

        public void init(Client client) {
            // Must be called before `create`, or created tools get a null client.
            this.client = client;
        }

        @Override
        public MemoryLearnCancelTool create(Map<String, Object> params) {
            return new MemoryLearnCancelTool(client);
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
