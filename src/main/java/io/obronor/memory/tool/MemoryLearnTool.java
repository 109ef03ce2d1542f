/*
 * Wraps the memory-learn transport action as an agent tool. The agent's string parameters are
 * filtered and partly parsed into a body map, which becomes a MemoryLearnRequest. That request is
 * executed asynchronously through the client, and the response is handed back to the listener as
 * JSON. validate only checks that something to learn was named, while request does the real
 * parsing and may throw; run turns that throw into a listener failure. A singleton Factory holds
 * the client, and each tool captures whichever client the factory holds when create is called.
 */
package io.obronor.memory.tool;

import io.skylite.common.action.ActionListener;
import io.skylite.core.client.Client;
import io.skylite.memory.curate.OpParser;
import io.skylite.memory.learn.LearnRequests;
import io.skylite.memory.transport.MemoryLearnAction;
import io.skylite.memory.transport.MemoryLearnRequest;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.engine.tools.ToolAnnotation;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Agent tool: learn long-term memory from documents. The agent hands over documents (inline, or a
 * source index it can read) and the engine does the work server-side: the configured model
 * proposes the durable facts and structured observations, personal data (payment, account,
 * identity, contact) is dropped, counted repetition turns many one-off observations into a few
 * patterns with counts, and everything is merged into the caller's memory by fixed rules with
 * reason codes. A long job can run in the background — pass {@code
 * wait_for_completion=false} and poll {@code memory_learn_status}.
 *
 * <p>Acts on the caller's own memory.
 */
@ToolAnnotation(MemoryLearnTool.TYPE)
public class MemoryLearnTool implements Tool {

    /**
     * The annotation, getType and the factory's getDefaultType all report this one constant, so
     * they cannot drift apart.
     */
    public static final String TYPE = "MemoryLearnTool";
    private static final String DEFAULT_NAME = "memory_learn";
    /**
     * The text the agent reads when choosing a tool; the factory also returns it as the default
     * description, while setDescription changes only one instance.
     */
    static final String DEFAULT_DESCRIPTION =
            "Use this tool to learn long-term memory about the calling user from documents (mail, "
                    + "reports, notes, any text the engine can read): the configured model proposes "
                    + "durable facts and structured observations, the engine drops personal data "
                    + "(payment, account, identity and contact details), counts repeated observations "
                    + "into a few patterns with counts instead of a list of one-offs, and "
                    + "consolidates everything into the caller's memory by fixed rules, with reason "
                    + "codes. Give documents inline (text plus an optional as_of date) or name an "
                    + "index the caller can read (source). Long jobs run in the background: pass "
                    + "wait_for_completion=false and poll memory_learn_status with the job_id; "
                    + "running it again with the same job_id resumes it. It acts on the calling "
                    + "identity's memory only. Do not use it to store one turn - memory_remember "
                    + "does that - or to correct memory after a conversation, which is memory_curate.";
    /**
     * Advertised to the agent under the key "input_schema". Its top-level properties are exactly
     * the keys request() copies into the body. Because "required" is empty, the
     * documents-or-source rule is enforced only by validate. The doubled backslashes are Java
     * escaping: the JSON pattern for reference_date requires four digits, a dash, two digits, a
     * dash and two digits.
     */
    static final String DEFAULT_INPUT_SCHEMA =
            "{\"type\":\"object\",\"properties\":{"
            + MemoryToolParams.SCOPE_PROPERTIES + ","
            + "\"documents\":{\"type\":\"array\",\"minItems\":1,\"maxItems\":5000,"
              + "\"description\":\"Documents to learn from (or give source instead).\",\"items\":{"
              + "\"type\":\"object\",\"properties\":{"
                + "\"id\":{\"type\":\"string\"},\"title\":{\"type\":\"string\",\"description\":"
                + "\"What the document is called (a subject line).\"},"
                + "\"from\":{\"type\":\"string\",\"description\":\"Who it is from.\"},"
                + "\"as_of\":{\"type\":\"string\",\"description\":\"The date it speaks for, "
                + "YYYY-MM-DD or ISO date-time.\"},"
                + "\"text\":{\"type\":\"string\",\"description\":\"Its text (plain, or HTML with "
                + "mime_type).\"},\"mime_type\":{\"type\":\"string\"},"
                + "\"content_base64\":{\"type\":\"string\",\"description\":\"Binary content "
                + "(a PDF), base64, with mime_type.\"},"
                + "\"facts\":{\"type\":\"array\",\"items\":{\"type\":\"object\","
                  + "\"properties\":{\"text\":{\"type\":\"string\"},\"kind\":{\"type\":\"string\"}},"
                  + "\"required\":[\"text\",\"kind\"],\"additionalProperties\":false}},"
                + "\"observations\":{\"type\":\"array\",\"items\":{\"type\":\"object\","
                  + "\"properties\":{\"type\":{\"type\":\"string\"}},\"required\":[\"type\"]}}"
              + "},\"additionalProperties\":false}},"
            + "\"source\":{\"type\":\"object\",\"description\":\"Documents in an index the caller "
              + "can read, instead of documents.\",\"properties\":{"
                + "\"index\":{\"type\":\"string\"},"
                + "\"ids\":{\"type\":\"array\",\"items\":{\"type\":\"string\"}},"
                + "\"query\":{\"type\":\"object\"},"
                + "\"text_field\":{\"type\":\"string\"},\"title_field\":{\"type\":\"string\"},"
                + "\"from_field\":{\"type\":\"string\"},\"date_field\":{\"type\":\"string\"},"
                + "\"mime_field\":{\"type\":\"string\"},\"facts_field\":{\"type\":\"string\"},"
                + "\"observations_field\":{\"type\":\"string\"},"
                + "\"size\":{\"type\":\"integer\",\"minimum\":1,\"maximum\":5000}"
              + "},\"required\":[\"index\"],\"additionalProperties\":false},"
            + "\"profile\":{\"type\":\"string\",\"description\":\"The caller's organization's "
              + "profile (default) or 'neutral'.\"},"
            + "\"job_id\":{\"type\":\"string\",\"pattern\":\"^[a-z0-9][a-z0-9_-]{0,63}$\","
              + "\"description\":\"Names the job; running it again resumes it.\"},"
            + "\"dry_run\":{\"type\":\"boolean\",\"description\":\"Decide everything, change "
              + "nothing (default false).\"},"
            + "\"wait_for_completion\":{\"type\":\"boolean\",\"description\":\"Wait for the job "
              + "(default true); false returns the job_id at once.\"},"
            + "\"reference_date\":{\"type\":\"string\",\"pattern\":\"^\\\\d{4}-\\\\d{2}-\\\\d{2}$\","
              + "\"description\":\"The date past and upcoming are judged against (default today).\"}"
            + "},\"required\":[],\"additionalProperties\":false}";

    /**
     * Defaults to memory_learn; setName can replace it per instance.
     */
    private String name = DEFAULT_NAME;
    private String description = DEFAULT_DESCRIPTION;
    /**
     * A fresh mutable map is built in the constructor. setAttributes replaces the whole map, so a
     * map supplied by a caller carries no input_schema unless it adds one.
     */
    private Map<String, Object> attributes;
    private final Client client;

    /**
     * The client is stored as given and is used only in run to execute the learn action.
     */
    public MemoryLearnTool(Client client) {
        this.client = client;
        this.attributes = new HashMap<>();
        this.attributes.put("input_schema", DEFAULT_INPUT_SCHEMA);
    }

    public String getType() {
        return TYPE;
    }

    /**
     * No version is reported, neither here nor by the factory.
     */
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
     * Only presence is tested here, so a documents value that is not a JSON array still passes and
     * is rejected later by request().
     */
    public boolean validate(Map<String, String> parameters) {
        // The agent must say WHAT to learn — inline documents or a source index.
        return MemoryToolParams.present(MemoryToolParams.get(parameters, "documents"))
                || MemoryToolParams.present(MemoryToolParams.get(parameters, "source"));
    }

    /**
     * Builds a body map from the flat string parameters and lets LearnRequests.parse turn it into
     * the request. A LinkedHashMap keeps the keys in the order the parameter map yields them. A
     * documents value that does not yield an array throws IllegalArgumentException.
     */
    static MemoryLearnRequest request(Map<String, String> parameters) {
        Map<String, Object> body = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : parameters.entrySet()) {
            String k = e.getKey();
            String v = e.getValue();
            // A value that present() rejects leaves its key out of the body entirely, rather than
            // passing an empty string on.
            if (!MemoryToolParams.present(v)) continue;
            switch (k) {
                case "documents" -> {
                    // A null from firstArray is raised as an error, so documents are never
                    // silently dropped; a string such as "{}" would end here.
                    List<Object> docs = OpParser.firstArray(v);
                    if (docs == null) {
                        throw new IllegalArgumentException(
                                "memory_learn: 'documents' must be a JSON array");
                    }
                    body.put(k, docs);
                }
                // The source string is parsed as a JSON object and passed on as whatever
                // parseObject returns, with no check at this point.
                case "source" -> body.put(k, OpParser.parseObject(v));
                // These values stay raw strings: dry_run arrives as the text "true", not a
                // Boolean, and reference_date as "YYYY-MM-DD" text.
                case "tenant", "namespace", "agent", "session", "user", "profile", "job_id",
                        "dry_run", "wait_for_completion", "reference_date" -> body.put(k, v);
                // A misspelled key, for example "waitForCompletion", is dropped without error,
                // leaving that setting as if it had never been given.
                default -> {
                    // Unknown parameters are ignored.
                }
            }
        }
        return LearnRequests.parse(body);
    }

    /**
     * The JSON from MemoryToolParams.json is cast to T unchecked, so the caller's listener must
     * accept that type or fail at its own use site.
     */
    @SuppressWarnings("unchecked")
    public <T> void run(Map<String, String> parameters, ActionListener<T> listener) {
        // Parse errors from request() and any synchronous throw from execute reach the listener
        // through onFailure instead of propagating to the caller of run.
        try {
            MemoryLearnRequest request = request(parameters);
            // Asynchronous. On success the response is converted to JSON before the listener sees
            // it; on failure the exception is forwarded unchanged.
            client.execute(
                    MemoryLearnAction.INSTANCE,
                    request,
                    ActionListener.wrap(
                            response ->
                                    listener.onResponse((T) MemoryToolParams.json(response)),
                            listener::onFailure));
        } catch (Exception e) {
            listener.onFailure(e);
        }
    }

    /**
     * A single factory per process registers the tool type. create builds a new tool on every
     * call, and all tools share the client set by init.
     */
    public static class Factory implements Tool.Factory<MemoryLearnTool> {
        /**
         * volatile lets the unlocked first check in getInstance see a fully constructed factory.
         */
        private static volatile MemoryLearnTool.Factory INSTANCE;
        private Client client;

        private Factory() {}

        /**
         * Double-checked locking on MemoryLearnTool.class. The fast path skips the lock once
         * INSTANCE is set, and the second check inside the lock stops two racing threads from each
         * creating a factory.
         */
        public static MemoryLearnTool.Factory getInstance() {
            if (INSTANCE != null) {
                return INSTANCE;
            }
            synchronized (MemoryLearnTool.class) {
                if (INSTANCE != null) {
                    return INSTANCE;
                }
                INSTANCE = new MemoryLearnTool.Factory();
                return INSTANCE;
            }
        }

        /**
         * Must run before create; until it does, the client field is null and every tool created
         * is built with a null client.
         */
        public void init(Client client) {
            this.client = client;
        }

        @Override
        public MemoryLearnTool create(Map<String, Object> params) {
            // params is ignored, so every tool starts with the default name, description and input
            // schema.
            return new MemoryLearnTool(client);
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
            // Map.of returns an immutable map, unlike the mutable HashMap each tool instance
            // builds in its constructor.
            return Map.of("input_schema", DEFAULT_INPUT_SCHEMA);
        }
    }
}
