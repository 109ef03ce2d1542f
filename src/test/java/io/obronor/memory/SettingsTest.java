/*
 * The settings-update consumers and the setting validation rules, through PUT /_cluster/settings on a running
 * node.
 */
package io.obronor.memory;

import io.obronor.memory.service.MemoryStore;
import io.skylite.core.action.WriteRequest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Tests share one node started with the chat server, so most of them restore the keys they change
 * in a finally block, to keep later tests on the defaults.
 */
class SettingsTest {
    private static final String M = "/_plugins/_memory/";
    /**
     * set prefixes every key with this.
     */
    private static final String P = "plugins.memory.";
    private static TestNode n;

    @BeforeAll
    static void start() throws Exception {
        n = TestNode.startWithChat();
    }

    @AfterAll
    static void stop() {
        n.close();
    }

    /** PUT /_cluster/settings with persistent {@code plugins.memory.}-prefixed key/value pairs; the status. */
    private static int set(String... kv) throws Exception {
        // A HashMap is used rather than Map.of, so a key given twice keeps its last value instead
        // of throwing; an odd number of arguments fails on kv[i + 1].
        Map<String, String> s = new java.util.HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            s.put(P + kv[i], kv[i + 1]);
        }
        // Every pair goes under persistent; only the status is returned, so callers check
        // acceptance (200) or refusal (400).
        return n.call("PUT", "/_cluster/settings", Map.of("persistent", s)).status();
    }

    /**
     * Reads a dotted path from the stats body through Reply.at, for example "embedding.model" or
     * "audit" for the whole object.
     */
    private static Object stat(String path) throws Exception {
        return n.get(M + "stats").at(path);
    }

    /**
     * With infer false, the content is stored as given; chatRepoint passes true and then polls for
     * the distilled memory.
     */
    private static void remember(String org, String content, boolean infer) throws Exception {
        TestNode.Reply r = n.post(M + "remember", Map.of("tenant", org, "user", "u", "content", content, "infer", infer));
        assertEquals(200, r.status(), String.valueOf(r.body()));
    }

    /**
     * A route starting with "GET " is sent as GET with the prefix removed, and any other route is
     * posted; for example "GET conversations/x" becomes GET /_plugins/_memory/conversations/x. The
     * body comes back in Map toString form, which is why the tests look for "key=value" text.
     */
    private static String call(String route, Map<String, ?> body, String... headers) throws Exception {
        return String.valueOf(n.call(route.startsWith("GET ") ? "GET" : "POST", M + route.replace("GET ", ""), body, headers).body());
    }

    /** Re-pointing the embedding provider changes the model remember and recall embed with. */
    @Test
    void embeddingRepoint() throws Exception {
        // The endpoint query asks the embedding server for 32-dimension vectors, matching
        // embedding.dimension.
        assertEquals(200, set("embedding.provider", "http", "embedding.endpoint", n.chat.embeddingEndpoint() + "?dim=32",
            "embedding.model", "emb-s", "embedding.dimension", "32"));
        try {
            // Comparing the whole embedding object proves it holds only the new model and
            // dimension.
            assertEquals(Map.of("model", "emb-s", "dimension", 32), stat("embedding"));
            remember("s46", "the lighthouse is red", false);
            String hits = call("recall", Map.of("tenant", "s46", "user", "u", "query", "lighthouse"));
            // Each hit records the model it was embedded with, so embedding_model=emb-s shows that
            // remember used the re-pointed provider.
            assertTrue(hits.contains("memory=the lighthouse is red") && hits.contains("embedding_model=emb-s"), hits);
        } finally {
            set("embedding.provider", "hashing", "embedding.endpoint", "", "embedding.model", "", "embedding.dimension", "384");
        }
        // Checked after the finally block: the restored hashing provider reports its default model
        // again.
        assertEquals("hashing-v1", stat("embedding.model"));
    }

    /** Re-pointing the chat provider turns distillation and rollup summaries off, and on again with the new model. */
    @Test
    void chatRepoint() throws Exception {
        set("llm.provider", "");
        // With the provider cleared, stats report no inference and no chat model.
        assertEquals(false, stat("inference_available"));
        assertEquals(null, stat("chat_model"));
        for (String t : List.of("owns a cat", "lives in oslo", "works as a nurse")) {
            remember("s47r", t, false);
        }
        // older_than_days 0 lets the memories just stored qualify; a summary still comes back
        // while the chat model is off.
        String rollup = call("rollup", Map.of("tenant", "s47r", "user", "u", "older_than_days", 0));
        assertTrue(rollup.contains("summary=Consolidated summary of 3"), rollup);
        set("llm.provider", "http", "llm.model", "second");
        // Only the provider and model change; the endpoint set at startup still applies.
        assertEquals("second", stat("chat_model"));
        remember("s47", "I live in Paris. My dog is called Rex.", true);
        // Distillation finishes after remember has returned, so the list is polled up to 50 times,
        // 100 ms apart (about 5 s), before the final assertion.
        for (int i = 0; i < 50 && !call("list", Map.of("tenant", "s47", "user", "u")).contains("The user's dog"); i++) {
            Thread.sleep(100);
        }
        assertTrue(call("list", Map.of("tenant", "s47", "user", "u")).contains("memory=The user's dog is called Rex."));
    }

    /** The tenancy keys re-point where the org comes from and whether it is required. */
    @Test
    void tenancy() throws Exception {
        set("tenancy.org_attribute", "attr.team");
        try {
            // With org_attribute re-pointed, the org is read from the attr.team header, and the
            // resolved model reply shows org=t48.
            assertTrue(call("GET model", null, "X-User", "bob", "X-Attr-attr.team", "t48").contains("org=t48"));
            set("tenancy.require_org", "true");
            // The same caller without the org header is refused once an org is required.
            assertEquals(403, n.call("GET", M + "model", null, "X-User", "bob").status());
        } finally {
            set("tenancy.org_attribute", "attr.jwt.org", "tenancy.require_org", "false");
        }
    }

    /** The audit keys turn auditing and read auditing on at run time. */
    @Test
    void audit() throws Exception {
        set("audit.enabled", "true", "audit.record_reads", "true", "audit.retention_days", "7");
        try {
            assertEquals(Map.of("enabled", true, "record_reads", true, "retention_days", 7), stat("audit"));
            remember("s49", "audited", false);
            call("recall", Map.of("tenant", "s49", "user", "u", "query", "audited"));
            String rows = call("audit", Map.of("tenant", "s49", "user", "u"));
            // The recall shows up only because record_reads is on; the remember is audited under
            // enabled alone.
            assertTrue(rows.contains("op=remember") && rows.contains("op=recall"), rows);
        } finally {
            set("audit.enabled", "false", "audit.record_reads", "false");
        }
    }

    /** The conversation redact profile masks reads at run time; the no-identity exemption lifts it. */
    @Test
    void conversationRedaction() throws Exception {
        Map<String, String> scope = Map.of("tenant", "s50", "user", "u");
        // The conversation is created before the profile is switched on, so its name is stored
        // unmasked and only read redaction can hide the address.
        String id = (String) n.post(M + "conversations", Map.of("tenant", "s50", "user", "u", "name", "mail ann@example.com"))
            .at("conversation_id");
        set("conversation.redact_profile", "fedramp");
        try {
            assertFalse(call("GET conversations/" + id, scope).contains("ann@example.com"));
            set("conversation.redact_exempt_when_no_identity", "true");
            assertTrue(call("GET conversations/" + id, scope).contains("ann@example.com"));
        } finally {
            set("conversation.redact_profile", "none", "conversation.redact_exempt_when_no_identity", "false");
        }
    }

    /** Write refresh, vector encoding, rescore oversample and recall decay follow their updates. */
    @Test
    void storeSettings() throws Exception {
        set("write.refresh", "false", "longterm.vector_encoding", "bbq", "longterm.rescore_oversample", "5",
            "recall.decay_half_life_days", "7");
        try {
            assertEquals(Map.of("vector_encoding", "bbq", "effective_vector_encoding", "bbq", "rescore_oversample", 5.0),
                stat("long_term"));
            assertEquals(7.0, stat("recall.decay_half_life_days"));
            // write.refresh false makes interactive writes use no refresh.
            assertEquals(WriteRequest.RefreshPolicy.NONE, n.component(MemoryStore.class).refreshFor(MemoryStore.WritePath.INTERACTIVE));
        } finally {
            set("write.refresh", "auto", "longterm.vector_encoding", "flat", "longterm.rescore_oversample", "10",
                "recall.decay_half_life_days", "30");
        }
    }

    /** Layout keys have no consumer and are read live (relayout budget and rate, per org and node-wide). */
    @Test
    void liveLayoutSettings() throws Exception {
        // Gives org s52 a memory first; relayout status for an org without memory is 404.
        remember("s52", "laid out", false);
        set("org.s52.relayout.daily_budget", "5", "relayout.max_embeddings_per_second", "4");
        TestNode.Reply r = n.get(M + "org/s52/relayout");
        assertEquals(5, r.at("daily_budget"), String.valueOf(r.body()));
        assertEquals(4.0, r.at("max_embeddings_per_second"));
        set("relayout.max_embeddings_per_second", "20");
    }

    /** Rules: bad values are refused with 400; an unbuildable embedder keeps the old one. */
    @Test
    void validation() throws Exception {
        // Each bad pair is sent on its own and must get 400; the pair is the failure message, so a
        // miss names it.
        for (List<String> kv : List.of(List.of("embedding.dimension", "0"), List.of("longterm.rescore_oversample", "0.5"),
                List.of("llm.temperature", "warm"), List.of("llm.temperature", "2.5"), List.of("longterm.vector_encoding", "xyz"),
                List.of("write.refresh", "sometimes"))) {
            assertEquals(400, set(kv.get(0), kv.get(1)), kv.toString());
        }
        // The key is accepted, yet the embedder cannot be built, so the old hashing embedder keeps
        // serving: stats still show hashing-v1, and remember still succeeds.
        assertEquals(200, set("embedding.provider", "bedrock"));
        try {
            assertEquals("hashing-v1", stat("embedding.model"));
            remember("sv", "still embedded", false);
        } finally {
            set("embedding.provider", "hashing");
        }
    }
}
