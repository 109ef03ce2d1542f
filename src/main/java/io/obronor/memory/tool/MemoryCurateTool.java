/*
 * Exposes memory curation as an agent tool. request turns the tool's string parameters into a
 * MemoryCurateRequest: either an exchange built from user_message or a list of add ops built from
 * facts, plus optional direct ops, flags and a source label. run sends that request through the
 * client with MemoryCurateAction and returns the response rendered as JSON to the listener. The
 * nested Factory is a lazily created singleton holding the client that create passes to each tool,
 * so init must run before tools are created.
 */
package io.obronor.memory.tool;

import io.skylite.common.action.ActionListener;
import io.skylite.core.client.Client;
import io.skylite.memory.curate.CurateOp;
import io.skylite.memory.curate.Exchange;
import io.skylite.memory.curate.OpParser;
import io.skylite.memory.transport.MemoryCurateAction;
import io.skylite.memory.transport.MemoryCurateRequest;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.engine.tools.ToolAnnotation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The curation tool: keeps the caller's kept memory <strong>correct</strong>
 * across the conversation that produced it.
 *
 * <p>Three input modes, one save layer:
 * <ol>
 *   <li><strong>exchange</strong> — {@code user_message}: the model reads what
 *       the user just said, proposes the changes, and the rules decide;</li>
 *   <li><strong>direct ops</strong> — {@code ops}: the agent proposes its own,
 *       decided with no model call;</li>
 *   <li><strong>facts</strong> — {@code facts}: proposed facts (e.g. read from
 *       documents) merged into the fewest, most precise memories.</li>
 * </ol>
 */
@ToolAnnotation(MemoryCurateTool.TYPE)
public class MemoryCurateTool implements Tool {

    public static final String TYPE = "MemoryCurateTool";

    /**
     * Parameter keys; each matches a property name in DEFAULT_INPUT_SCHEMA.
     */
    static final String USER_MESSAGE = "user_message";
    static final String ASSISTANT_MESSAGE = "assistant_message";
    static final String OPS = "ops";
    static final String FACTS = "facts";
    static final String DRY_RUN = "dry_run";
    static final String OLDER = "older";
    static final String SOURCE = "source";

    private static final String DEFAULT_NAME = "memory_curate";

    /**
     * Returned by getDescription until setDescription replaces it, and by the factory as its
     * default description.
     */
    static final String DEFAULT_DESCRIPTION =
            "Use this tool to keep long-term memory about the user correct after a conversational turn: "
          + "it adds new durable facts, UPDATES a remembered fact the user corrected (instead of "
          + "storing a contradiction beside it) and deletes facts the user says are no longer true. "
          + "Give user_message (and assistant_message) from the latest exchange and the configured "
          + "model proposes the changes; or pass your own ops (add/update/delete with id, text, "
          + "kind) and they are decided with no model call; or give facts (text + kind, e.g. read "
          + "from documents) to merge them into the fewest precise memories. Fixed rules decide "
          + "every change: only memories in the caller's own scope, pinned facts change only on the "
          + "user's explicit word, no duplicates, facts and never advice. Returns what was applied "
          + "(before and after) and what was refused, with reason codes. It acts on the calling "
          + "identity's memory only and can never read or change another user's. Do not use it to "
          + "look memories up - memory_recall does that - and do not use it to store a raw turn or "
          + "observation, which is memory_remember.";

    /**
     * Its "required" list is empty: the need for user_message, ops or facts is enforced by validate
     * and request, not by the schema.
     */
    static final String DEFAULT_INPUT_SCHEMA = "{"
            + "\"type\":\"object\","
            + "\"properties\":{"
            + MemoryToolParams.SCOPE_PROPERTIES + ","
            + "\"user_message\":{\"type\":\"string\",\"description\":\"What the user said in the latest exchange. Required unless 'ops' or 'facts' is given.\"},"
            + "\"assistant_message\":{\"type\":\"string\",\"description\":\"What the assistant answered in the latest exchange.\"},"
            + "\"ops\":{\"type\":\"array\",\"description\":\"Optional: your own proposed changes, decided by the rules alone (no model call). 'update' and 'delete' must name an id returned by memory_recall.\","
            + "\"items\":{\"type\":\"object\",\"properties\":{"
            + "\"op\":{\"type\":\"string\",\"enum\":[\"add\",\"update\",\"delete\"]},"
            + "\"id\":{\"type\":\"string\",\"description\":\"The memory an update or delete changes.\"},"
            + "\"text\":{\"type\":\"string\",\"description\":\"One short third-person fact (add/update).\"},"
            + "\"kind\":{\"type\":\"string\",\"description\":\"One of the organization's memory kinds (add/update).\"},"
            + "\"why\":{\"type\":\"string\"}},"
            + "\"required\":[\"op\"],\"additionalProperties\":false}},"
            + "\"facts\":{\"type\":\"array\",\"description\":\"Instead of an exchange: proposed facts to merge into the fewest, most precise memories.\","
            + "\"items\":{\"type\":\"object\",\"properties\":{"
            + "\"text\":{\"type\":\"string\"},"
            + "\"kind\":{\"type\":\"string\"}},"
            + "\"required\":[\"text\",\"kind\"],\"additionalProperties\":false}},"
            + "\"dry_run\":{\"type\":\"boolean\",\"description\":\"Decide but change nothing (default false).\"},"
            + "\"older\":{\"type\":\"boolean\",\"description\":\"The facts come from older evidence than memory reflects; held memories win.\"},"
            + "\"source\":{\"type\":\"string\",\"pattern\":\"^[a-z][a-z0-9_-]{0,31}$\",\"description\":\"Provenance label for memories added from 'facts' (e.g. mail).\"}"
            + "},\"required\":[],\"additionalProperties\":false}";

    private String name = DEFAULT_NAME;
    private String description = DEFAULT_DESCRIPTION;
    /**
     * Mutable per instance so a caller can replace or edit it; starts holding only the input
     * schema.
     */
    private Map<String, Object> attributes;

    /**
     * Handed in by the factory; run uses it to dispatch every request.
     */
    private final Client client;

    public MemoryCurateTool(Client client) {
        this.client = client;
        // A fresh HashMap per tool, unlike the factory's immutable default map, so an edit to one
        // tool's attributes leaves others untouched.
        this.attributes = new HashMap<>();
        attributes.put("input_schema", DEFAULT_INPUT_SCHEMA);
    }

    public String getType() {
        return TYPE;
    }

    /**
     * No version is reported.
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

    public boolean validate(Map<String, String> parameters) {
        // One of the three modes must be given, matching request, which throws otherwise.
        return MemoryToolParams.present(MemoryToolParams.get(parameters, USER_MESSAGE))
                || MemoryToolParams.present(MemoryToolParams.get(parameters, OPS))
                || MemoryToolParams.present(MemoryToolParams.get(parameters, FACTS));
    }

    /* ----------------------------- request ------------------------------ */

    static MemoryCurateRequest request(Map<String, String> parameters) {
        // 'facts' is the alternate mode: a batch of proposed facts, without a
        // conversation to read.
        String facts = MemoryToolParams.get(parameters, FACTS);
        // Read even in facts mode, where it is then ignored.
        String userMessage = MemoryToolParams.get(parameters, USER_MESSAGE);
        String rawOps = MemoryToolParams.get(parameters, OPS);
        // Stays null in exchange mode. In facts mode it is non-null even when empty, so facts "[]"
        // gives an empty list and no exchange.
        List<CurateOp> factOps = null;
        if (MemoryToolParams.present(facts)) {
            factOps = new ArrayList<>();
            for (Object item : array(facts, FACTS)) {
                // Any item that is not an object with string text and kind rejects the whole
                // request instead of being skipped.
                if (!(item instanceof Map<?, ?> fact)
                        || !(fact.get("text") instanceof String text)
                        || !(fact.get("kind") instanceof String kind)) {
                    throw new IllegalArgumentException("memory_curate: every fact needs a text and a kind");
                }
                // Each fact becomes an add; merging it into existing memories is left to the
                // action that handles the request.
                factOps.add(CurateOp.add(text, kind));
            }
        } else if (!MemoryToolParams.present(userMessage) && !MemoryToolParams.present(rawOps)) {
            throw new IllegalArgumentException(
                    "memory_curate needs 'user_message' (an exchange), 'ops' or 'facts'");
        }
        // Direct ops are passed alongside the exchange or the facts; given alone, they are curated
        // as an exchange without the user's words.
        List<CurateOp> ops = null;
        if (MemoryToolParams.present(rawOps)) {
            ops = new ArrayList<>();
            for (Object item : array(rawOps, OPS)) {
                // Non-object items and items that OpParser.fromMap rejects both yield null and
                // fail the request.
                CurateOp op = item instanceof Map<?, ?> m ? OpParser.fromMap(m) : null;
                if (op == null) {
                    throw new IllegalArgumentException(
                            "memory_curate: every op must be an add, update or delete");
                }
                ops.add(op);
            }
        }
        // An exchange is built only when factOps is null, so exactly one of the two carries the
        // input. dry_run and older default to false, and a blank source becomes null.
        return new MemoryCurateRequest(
                MemoryToolParams.scope(parameters),
                factOps == null ? new Exchange(userMessage,
                        MemoryToolParams.get(parameters, ASSISTANT_MESSAGE)) : null,
                ops, factOps, null,
                MemoryToolParams.boolOr(parameters, DRY_RUN, false),
                MemoryToolParams.boolOr(parameters, OLDER, false),
                MemoryToolParams.blankToNull(MemoryToolParams.get(parameters, SOURCE)));
    }

    /**
     * Shared by the facts and ops fields; the field name in the error tells the caller which one
     * was not a JSON array.
     */
    private static List<Object> array(String json, String field) {
        // A null result means no array could be read from the text.
        List<Object> array = OpParser.firstArray(json);
        if (array == null) {
            throw new IllegalArgumentException(
                    "memory_curate: '" + field + "' must be a JSON array");
        }
        return array;
    }

    public <T> void run(Map<String, String> parameters, ActionListener<T> listener) {
        try {
            // Parsing runs inside the try so a bad parameter reaches the listener as a failure
            // instead of escaping run.
            MemoryCurateRequest request = request(parameters);
            // The response is rendered to JSON and cast unchecked to the caller's T.
            client.execute(MemoryCurateAction.INSTANCE, request,
                    ActionListener.wrap(response -> listener.onResponse(
                            (T) MemoryToolParams.json(response)),
                        listener::onFailure));
        } catch (Exception e) {
            // Also catches anything thrown synchronously by client.execute.
            listener.onFailure(e);
        }
    }

    /* ------------------------------ factory ----------------------------- */

    public static class Factory implements Tool.Factory<MemoryCurateTool> {

        /**
         * volatile so the unlocked first check in getInstance sees a fully constructed Factory.
         */
        private static volatile Factory INSTANCE;
        private Client client;

        private Factory() {
        }

        /**
         * Double-checked locking: the fast path returns without locking once the instance exists,
         * and the locked recheck stops two threads from both creating one.
         */
        public static Factory getInstance() {
            if (INSTANCE != null) {
                return INSTANCE;
            }
            // Locks on the outer class object rather than on the Factory.
            synchronized (MemoryCurateTool.class) {
                if (INSTANCE == null) {
                    INSTANCE = new Factory();
                }
                return INSTANCE;
            }
        }

        /**
         * Every tool created afterwards shares this client; tools created before init hold
         * whatever client was stored at that time.
         */
        public void init(Client client) {
            this.client = client;
        }

        @Override
        public MemoryCurateTool create(Map<String, Object> params) {
            // The params map is ignored; every tool starts with the default name, description and
            // schema.
            return new MemoryCurateTool(client);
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
            // Immutable map, separate from the mutable copy each tool builds in its constructor.
            return Map.of("input_schema", DEFAULT_INPUT_SCHEMA);
        }
    }
}
