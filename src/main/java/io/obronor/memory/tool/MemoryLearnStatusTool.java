/*
 * Exposes job progress lookup as an agent tool and mirrors the cancel tool. `run` builds a
 * `MemoryLearnJobRequest` from the scope parameters and job_id, sends it with
 * `MemoryLearnStatusAction`, and passes the response, rendered by `MemoryToolParams.json`, to the
 * listener as a String. Factory is a singleton that holds the Client from `init` and supplies it
 * to each created tool, so `init` must come first.
 */
package io.obronor.memory.tool;

import io.skylite.common.action.ActionListener;
import io.skylite.core.client.Client;
import io.skylite.memory.transport.MemoryLearnJobRequest;
import io.skylite.memory.transport.MemoryLearnStatusAction;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.engine.tools.ToolAnnotation;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Reads the progress of one of the calling user's memory_learn jobs.
 */
@ToolAnnotation(MemoryLearnStatusTool.TYPE)
public class MemoryLearnStatusTool implements Tool {

    public static final String TYPE = "MemoryLearnStatusTool";
    private static final String DEFAULT_NAME = "memory_learn_status";
    /**
     * The state names listed here are text for the model to read; nothing in this class checks or
     * maps them.
     */
    static final String DEFAULT_DESCRIPTION = "Use this tool to read the progress of one of the calling "
            + "user's memory_learn jobs: its state (running, done, paused, cancelled, failed, interrupted), "
            + "per-window progress, counts by reason code, model calls spent and the memory changes it made. "
            + "Never document text. "
            + "Do not use it to start or resume a job - memory_learn does that - or to stop one, which is memory_learn_cancel.";
    /**
     * Same shape as the cancel tool's schema. job_id is required and limited to 1 to 64
     * characters: a lowercase letter or digit first, followed by lowercase letters, digits,
     * underscores or hyphens. The other properties are scope dimensions, and anything else is
     * rejected.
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

    /**
     * Per-instance mutable map seeded with the schema, separate from the immutable map
     * `getDefaultAttributes` builds.
     */
    @Getter
    @Setter
    private Map<String, Object> attributes;

    private final Client client;

    public MemoryLearnStatusTool(Client client) {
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
        // Presence of job_id is the whole check. `run` does not call this method, so it relies on
        // the caller calling `validate` first.
        return MemoryToolParams.present(MemoryToolParams.get(parameters, "job_id"));
    }

    public <T> void run(Map<String, String> parameters, ActionListener<T> listener) {
        try {
            MemoryLearnJobRequest request = new MemoryLearnJobRequest(
                    MemoryToolParams.scope(parameters),
                    MemoryToolParams.get(parameters, "job_id"));
            // Only the action differs from the cancel tool. The
            // `MemoryLearnResponse`'s JSON form goes to the listener through an unchecked
            // cast to T, so the caller receives a String.
            client.execute(MemoryLearnStatusAction.INSTANCE, request,
                    ActionListener.wrap(response -> listener.onResponse(
                            (T) MemoryToolParams.json(response)), listener::onFailure));
        } catch (Exception e) {
            // Errors from building or sending the request are reported through the listener too,
            // never thrown to the caller.
            listener.onFailure(e);
        }
    }

    public static class Factory implements Tool.Factory<MemoryLearnStatusTool> {
        private static volatile MemoryLearnStatusTool.Factory INSTANCE;
        private Client client;

        public static MemoryLearnStatusTool.Factory getInstance() {
            // Fast path without locking; once set, INSTANCE is never reassigned.
            if (INSTANCE != null) return INSTANCE;
            synchronized (MemoryLearnStatusTool.class) {
                if (INSTANCE == null) INSTANCE = new MemoryLearnStatusTool.Factory();
                return INSTANCE;
            }
        }

        private Factory() {}

        public void init(Client client) {
            this.client = client;
        }

        @Override
        public MemoryLearnStatusTool create(Map<String, Object> params) {
            // params is ignored; the tool gets whatever client `init` stored last.
            return new MemoryLearnStatusTool(client);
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
