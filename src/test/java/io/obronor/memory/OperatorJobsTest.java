/*
 * Operator jobs (stats, org and model bindings, re-embed, relayout, backfill, usage) through the node's REST
 * routes.
 */
package io.obronor.memory;

import io.obronor.memory.service.OrgPolicy;
import io.obronor.memory.service.OrgStore;
import io.skylite.common.unit.TimeValue;
import io.skylite.core.action.index.IndexRequest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OperatorJobsTest {
    private static final String M = "/_plugins/_memory/";
    private static TestNode n;

    @BeforeAll
    static void start() throws Exception {
        n = TestNode.startWithChat("plugins.memory.embedding.dimension", "64");
    }

    @AfterAll
    static void stop() {
        n.close();
    }

    private static void remember(String org, String content) throws Exception {
        TestNode.Reply r = n.post(M + "remember", Map.of("tenant", org, "user", "u", "content", content));
        assertEquals(200, r.status(), String.valueOf(r.body()));
    }

    private static Object recallTop(String org, String query) throws Exception {
        List<?> hits = (List<?>) n.post(M + "recall", Map.of("tenant", org, "user", "u", "query", query)).at("hits");
        return hits.isEmpty() ? null : ((Map<?, ?>) hits.get(0)).get("memory");
    }

    private static TestNode.Reply put(String path, Object body) throws Exception {
        return n.call("PUT", path, body);
    }

    private static TestNode.Reply as(String method, String path, Object body, String org) throws Exception {
        return n.call(method, path, body, "X-User", "bob", "X-Attr-attr.jwt.org", org);
    }

    private static Map<String, Object> allowing(String model) {
        return Map.of("provider", "hashing", "dimension", 16,
            "allowed_models", List.of(Map.of("model", model, "provider", "hashing", "dimension", 8)));
    }

    /** Stats report the configured default embedder and chat model. */
    @Test
    void stats() throws Exception {
        TestNode.Reply r = n.get(M + "stats");
        assertEquals("hashing-v1", r.at("embedding.model"), String.valueOf(r.body()));
        assertEquals(64, r.at("embedding.dimension"));
        assertEquals(true, r.at("inference_available"));
        assertEquals("stand-in", r.at("chat_model"));
    }

    /** An org binding builds its encoder; a changed embedding space is noted; bad provider config, org or dimension → 400. */
    @Test
    void putOrg() throws Exception {
        TestNode.Reply r = put(M + "org/o17", Map.of("provider", "hashing", "dimension", 16));
        assertEquals(16, r.at("dimension"), String.valueOf(r.body()));
        assertNull(r.json().get("note"));
        assertNull(put(M + "org/o17", Map.of("provider", "hashing", "dimension", 16)).json().get("note"));
        assertNotNull(put(M + "org/o17", Map.of("provider", "hashing", "dimension", 32)).json().get("note"));
        assertEquals(400, put(M + "org/b17", Map.of("provider", "bedrock")).status());
        assertEquals(400, put(M + "org/Bad-", Map.of()).status());
        assertEquals(400, put(M + "org/o17", Map.of("dimension", -1)).status());
    }

    /** Org bindings are read back singly and listed, without the allow-list; an unknown org is empty. */
    @Test
    void getOrg() throws Exception {
        put(M + "org/o18", allowing("m18"));
        TestNode.Reply r = n.get(M + "org/o18");
        assertEquals(16, r.at("orgs.0.dimension"), String.valueOf(r.body()));
        assertFalse(r.json().toString().contains("m18"));
        assertTrue(n.get(M + "org").json().toString().contains("org=o18"));
        assertEquals(List.of(), n.get(M + "org/none18").at("orgs"));
    }

    /** A signed-in user selects an allowed model; anonymous → 403, not allowed → 400. */
    @Test
    void selectModel() throws Exception {
        put(M + "org/o19", allowing("m19"));
        TestNode.Reply r = as("PUT", M + "model", Map.of("model", "m19"), "o19");
        assertEquals(Map.of("org", "o19", "user", "bob", "model", "m19", "dimension", 8), r.body());
        assertEquals(403, n.call("PUT", M + "model", Map.of("model", "m19")).status());
        assertEquals(400, as("PUT", M + "model", Map.of("model", "other"), "o19").status());
    }

    /** The caller's resolved model (the org default before any selection) and the allow-list. */
    @Test
    void showModel() throws Exception {
        put(M + "org/o20", allowing("m20"));
        TestNode.Reply r = as("GET", M + "model", null, "o20");
        assertEquals(16, r.at("dimension"), String.valueOf(r.body()));
        assertEquals(List.of("m20"), r.at("allowed"));
    }

    /** After an org's model changes, re-embed moves its detached memories back behind the alias; a user's selected model's index stays. */
    @Test
    void reembed() throws Exception {
        remember("o21", "the cellar key is under the mat");
        put(M + "org/o21", Map.of("provider", "http", "endpoint", n.chat.embeddingEndpoint() + "?dim=16", "model", "emb-b",
            "dimension", 16, "allowed_models", List.of(Map.of("model", "m21", "provider", "hashing", "dimension", 8))));
        as("PUT", M + "model", Map.of("model", "m21"), "o21");
        as("POST", M + "remember", Map.of("content", "bob likes tea"), "o21");
        assertNull(recallTop("o21", "cellar key"));
        TestNode.Reply r = n.post(M + "org/o21/reembed", Map.of());
        assertEquals(List.of(Map.of("index", ".plugins-memory-longterm-o21__hashing-v1", "migrated", 1, "source_dropped", true,
            "truncated", false)), r.at("sources"), String.valueOf(r.body()));
        assertEquals("the cellar key is under the mat", recallTop("o21", "cellar key"));
        assertEquals("bob likes tea", as("POST", M + "recall", Map.of("query", "tea"), "o21").at("hits.0.memory"));
    }

    /** With routing off a relayout is refused; once on, one pass moves the org onto the next, routed generation; a pass
     * whose model cannot be built returns its reserved embeddings and backs off. */
    @Test
    void relayout() throws Exception {
        n.node.updateClusterSettings(Map.of("plugins.memory.longterm.routing.enabled", "false"), Map.of());
        remember("o22", "the boat is blue");
        assertEquals(400, n.post(M + "org/o22/relayout", null).status());
        assertEquals("refused", n.get(M + "org/o22/relayout").at("state"));
        n.node.updateClusterSettings(Map.of("plugins.memory.longterm.routing.enabled", "true"), Map.of());
        TestNode.Reply r = n.post(M + "org/o22/relayout", null);
        assertEquals("done", r.at("state"), String.valueOf(r.body()));
        assertEquals(1, r.at("moved"));
        assertEquals(".plugins-memory-longterm-o22__hashing-v1__r2", r.at("to_index"));
        assertEquals("the boat is blue", recallTop("o22", "boat"));
        TestNode.<Void>await(l -> n.component(OrgStore.class).put(
            new OrgPolicy("o22", "gone", 8, 0L, "nosuch", null, null, null, null, null, null), l));
        assertNotEquals(200, n.post(M + "org/o22/relayout", null).status());
        TestNode.Reply s = n.get(M + "org/o22/relayout");
        assertEquals(List.of(0, 1), List.of(s.at("embeddings_today"), s.at("failures")), String.valueOf(s.body()));
    }

    /** Relayout status of a routed org without a pass is done; an org without memory is 404. */
    @Test
    void relayoutStatus() throws Exception {
        remember("o23", "routed from the start");
        assertEquals("done", n.get(M + "org/o23/relayout").at("state"));
        assertEquals(404, n.get(M + "org/none23/relayout").status());
    }

    /** Legacy single-index conversations and messages move into the per-org indices; the old ones are dropped. */
    @Test
    void backfill() throws Exception {
        long t = System.currentTimeMillis() - 86_400_000L;
        n.node.client().index(new IndexRequest(".plugins-memory-conversations").id("c24")
            .source(Map.of("name", "old chat", "user", "u", "created_time", t))).actionGet(TimeValue.timeValueSeconds(5));
        n.node.client().index(new IndexRequest(".plugins-memory-messages").id("i24")
            .source(Map.of("session_id", "c24", "user", "u", "input", "hi", "response", "hello", "created_time", t)))
            .actionGet(TimeValue.timeValueSeconds(5));
        TestNode.Reply r = n.post(M + "conversations/_backfill", Map.of("default_org", "o24", "drop_source", true));
        assertEquals(Map.of("default_org", "o24", "conversations", 1, "messages", 1, "failed", 0, "source_dropped", true), r.body());
        Map<String, String> scope = Map.of("tenant", "o24", "user", "u");
        assertEquals("old chat", n.call("GET", M + "conversations/c24", scope).at("name"));
        assertEquals("hello", n.call("GET", M + "conversations/c24/messages", scope).at("messages.0.response"));
    }

    /** Instance usage counts the embedding calls, without the per-org footprint. */
    @Test
    void usage() throws Exception {
        remember("o25", "usage is counted");
        TestNode.Reply r = n.get(M + "usage");
        assertTrue(((Number) r.at("totals.calls")).longValue() >= 1, String.valueOf(r.body()));
        assertTrue(r.json().get("rows").toString().contains("org=o25"));
        assertFalse(r.json().containsKey("orgs"));
    }

    /** Per-org usage keeps to the org's rows and footprint; _all reports every org. */
    @Test
    void usagePerOrg() throws Exception {
        remember("o26", "per org usage");
        TestNode.Reply r = n.get(M + "usage/o26");
        assertEquals(List.of(Map.of("org", "o26", "model", "hashing-v1", "provider", "hashing", "egress_kind", "local",
            "destination", "local", "egress_left_boundary", false, "calls", 1, "items", 1, "tokens", 3, "bytes", 13)),
            r.at("rows"), String.valueOf(r.body()));
        assertTrue(r.at("orgs.o26.indices").toString().contains("kind=long_term, model=hashing-v1, docs=1"));
        assertTrue(((Map<?, ?>) n.get(M + "usage/_all").at("orgs")).containsKey("o26"));
    }
}
