/*
 * Memory jobs (remember to rollup) through the node's REST routes, then the rules they rest on: tenancy, REST
 * value errors, id stability, recall ranking and forget.
 */
package io.obronor.memory;

import io.obronor.memory.service.Distiller;
import io.obronor.memory.service.MemoryService;
import io.obronor.memory.service.MemoryStore;
import io.skylite.common.action.ActionListener;
import io.skylite.memory.model.FactType;
import io.skylite.memory.model.MemoryRecord;
import io.skylite.memory.model.MemoryScope;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MemoryJobsTest {
    private static final String M = "/_plugins/_memory/";
    private static TestNode n;

    @BeforeAll
    static void start() throws Exception {
        n = TestNode.startWithChat("plugins.memory.audit.enabled", "true");
    }

    @AfterAll
    static void stop() {
        n.close();
    }

    private static TestNode.Reply post(String route, Object body, String... headers) throws Exception {
        return n.call("POST", M + route, body, headers);
    }

    private static String remember(String user, String content) throws Exception {
        TestNode.Reply r = post("remember", Map.of("user", user, "content", content));
        assertEquals(200, r.status(), String.valueOf(r.body()));
        return (String) r.at("memory_id");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object body) throws Exception {
        return (List<Map<String, Object>>) post("list", body).at("memories");
    }

    private static List<Object> ids(String user) throws Exception {
        return list(Map.of("user", user)).stream().map(m -> m.get("id")).toList();
    }

    /** Writes a long-term record with the given times through the module's own store and encoder. */
    private static void store(MemoryScope s, String id, String text, Instant time) throws Exception {
        MemoryRecord rec = MemoryRecord.builder().id(id).scope(s).memory(text).factType(FactType.SEMANTIC)
            .salience(1f).createdTime(time).lastUsedTime(time).build();
        MemoryService ms = n.component(MemoryService.class);
        CompletableFuture<String> f = new CompletableFuture<>();
        ms.ensureReady(s, ActionListener.wrap(v -> ms.encoders().resolve(s, ActionListener.wrap(m ->
            m.encoder().encode(rec, m.usageTag(), ActionListener.wrap(e -> n.component(MemoryStore.class).indexLongTerm(
                m.longTermIndex(), e, MemoryStore.WritePath.INTERACTIVE, ActionListener.wrap(f::complete,
                    f::completeExceptionally)), f::completeExceptionally)), f::completeExceptionally)),
            f::completeExceptionally));
        f.get(10, TimeUnit.SECONDS);
    }

    /** Remember stores the text with its pin and tags under the caller's scope. */
    @Test
    void remember() throws Exception {
        TestNode.Reply r = post("remember", Map.of("user", "r1", "content", "I like green tea", "pinned", true,
            "tags", Map.of("topic", "drinks")));
        assertTrue(((String) r.at("memory_id")).startsWith("m-"), String.valueOf(r.body()));
        TestNode.Reply l = post("list", Map.of("user", "r1"));
        assertEquals(r.at("memory_id"), l.at("memories.0.id"));
        assertEquals("I like green tea", l.at("memories.0.memory"));
        assertEquals(true, l.at("memories.0.pinned"));
        assertEquals("drinks", l.at("memories.0.tags.topic"));
    }

    /** An infer write keeps the turn and distils its fact and preference into memories of their own, with the org's model. */
    @Test
    void distil() throws Exception {
        assertEquals(200, n.call("PUT", M + "org/dst", Map.of("provider", "hashing", "model", "hashing-small", "dimension", 64)).status());
        post("remember", Map.of("tenant", "dst", "user", "ds1", "content", "I live in Bergen. I love strong coffee.", "infer", true));
        List<Map<String, Object>> mem = List.of();
        for (int i = 0; i < 50 && mem.size() < 3; i++) {
            Thread.sleep(i == 0 ? 0 : 100);
            mem = list(Map.of("tenant", "dst", "user", "ds1"));
        }
        Map<Object, Object> byText = new java.util.HashMap<>();
        mem.forEach(m -> byText.put(m.get("memory"), m.get("fact_type")));
        assertEquals(3, mem.size(), String.valueOf(mem));
        assertEquals(List.of(64, 64, 64), mem.stream().map(m -> m.get("embedding_dimension")).toList());
        assertEquals("preference", byText.get("The user loves strong coffee."));
        assertEquals("semantic", byText.get("The user lives in Bergen."));
    }

    /** Of a reply's array only the plain strings are facts: no value inside a nested object or array is one. */
    @Test
    void distilReplyShapes() {
        assertEquals(List.of("a", "c"), Distiller.parseFacts("[\"a\", {\"type\": \"x\"}, [\"b\"], \"c\"]"));
    }

    /** Recall ranks the memory that matches the query above an unrelated one, within the scope only. */
    @Test
    void recall() throws Exception {
        remember("c1", "my car is a red bicycle");
        String tea = remember("c1", "I drink oolong tea every morning");
        remember("c2", "I drink oolong tea every evening");
        TestNode.Reply r = post("recall", Map.of("user", "c1", "query", "which tea do I drink", "k", 5));
        assertEquals(tea, r.at("hits.0.id"));
        assertEquals(2, ((List<?>) r.at("hits")).size());
    }

    /** List filters by tag and pages by size. */
    @Test
    void list() throws Exception {
        post("remember", Map.of("user", "l1", "content", "likes jazz", "tags", Map.of("kind", "music")));
        post("remember", Map.of("user", "l1", "content", "likes rock", "tags", Map.of("kind", "music")));
        String book = (String) post("remember", Map.of("user", "l1", "content", "reads novels",
            "tags", Map.of("kind", "book"))).at("memory_id");
        List<Map<String, Object>> books = list(Map.of("user", "l1", "tags", Map.of("kind", "book")));
        assertEquals(1, books.size());
        assertEquals(book, books.get(0).get("id"));
        assertEquals(2, list(Map.of("user", "l1", "size", 2)).size());
    }

    /** History returns the scope's raw turns in order, with their role. */
    @Test
    void history() throws Exception {
        post("remember", Map.of("user", "h1", "content", "first turn", "role", "user"));
        post("remember", Map.of("user", "h1", "content", "second turn", "role", "assistant"));
        TestNode.Reply r = post("history", Map.of("user", "h1"));
        assertEquals("first turn", r.at("turns.0.content"));
        assertEquals("assistant", r.at("turns.1.role"));
        assertEquals(2, ((List<?>) r.at("turns")).size());
    }

    /** Audit lists the scope's remember with its target id and outcome. */
    @Test
    void audit() throws Exception {
        String id = remember("a1", "audited fact");
        TestNode.Reply r = null;
        for (int i = 0; i < 50 && (r == null || ((List<?>) r.at("records")).isEmpty()); i++) {
            Thread.sleep(r == null ? 0 : 100);
            r = post("audit", Map.of("user", "a1"));
        }
        assertEquals("remember", r.at("records.0.op"));
        assertEquals(id, r.at("records.0.target_id"));
        assertEquals("ok", r.at("records.0.outcome"));
    }

    /** Forget by id deletes that memory only and counts an id outside the scope. */
    @Test
    void forget() throws Exception {
        String a = remember("f1", "forget me");
        String b = remember("f1", "keep me");
        String other = remember("f2", "not yours");
        TestNode.Reply r = post("forget", Map.of("user", "f1", "ids", List.of(a, other)));
        assertEquals(1, r.at("deleted"));
        assertEquals(1, r.at("not_in_scope"));
        assertEquals(List.of(b), ids("f1"));
        assertEquals(List.of(other), ids("f2"));
    }

    /** A response far from the goal names the goal and the constraint it slipped; a close one names none. */
    @Test
    void drift() throws Exception {
        String goal = "plan a cheap trip to japan";
        String budget = "total budget under one thousand dollars";
        String food = "vegetarian food only";
        TestNode.Reply far = post("drift/check", Map.of("user", "d1", "goal", goal, "constraints", List.of(budget, food),
            "response", "vegetarian food only please"));
        assertEquals("drift", far.at("verdict"), String.valueOf(far.body()));
        assertEquals(List.of(goal, budget), far.at("corrective_texts"));
        TestNode.Reply close = post("drift/check", Map.of("user", "d1",
            "response", "a cheap trip to japan with vegetarian food only and a total budget under one thousand dollars"));
        assertEquals("on_track", close.at("verdict"), String.valueOf(close.body()));
        assertEquals(List.of(), close.at("anchors"));
    }

    /** Rollup folds the aged memories into one model-written summary and deletes them; recent ones stay. */
    @Test
    void rollup() throws Exception {
        MemoryScope s = MemoryScope.builder().user("ru1").build();
        Instant old = Instant.now().minus(60, ChronoUnit.DAYS);
        for (String t : List.of("owns a cat", "lives in oslo", "works as a nurse")) {
            store(s, "old-" + t.hashCode(), t, old);
        }
        String recent = remember("ru1", "started piano lessons");
        TestNode.Reply r = post("rollup", Map.of("user", "ru1"));
        assertEquals(3, r.at("deleted"), String.valueOf(r.body()));
        String summary = (String) r.at("summary");
        assertTrue(summary.contains("lives in oslo") && !summary.startsWith("Consolidated summary"), summary);
        List<Object> left = ids("ru1");
        assertEquals(2, left.size());
        assertTrue(left.containsAll(List.of(recent, r.at("summary_id"))), String.valueOf(left));
    }

    /** Tenancy: an authenticated caller is bound to its org and user; another user or tenant is 403; anonymous keeps its scope. */
    @Test
    void tenancy() throws Exception {
        String[] alice = {"X-User", "alice", "X-Attr-attr.jwt.org", "Acme"};
        assertEquals(200, post("remember", Map.of("content", "alice secret"), alice).status());
        TestNode.Reply mine = post("list", Map.of(), alice);
        assertEquals("acme", mine.at("memories.0.tenant"));
        assertEquals("alice", mine.at("memories.0.user"));
        assertEquals(403, post("list", Map.of("user", "bob"), alice).status());
        assertEquals(403, post("recall", Map.of("tenant", "other", "query", "secret"), alice).status());
        assertEquals(200, post("remember", Map.of("tenant", "t9", "user", "anon", "content", "anon note")).status());
        assertEquals("t9", post("list", Map.of("tenant", "t9", "user", "anon")).at("memories.0.tenant"));
    }

    /** REST value errors: a wrongly typed value or a body that is not a JSON object answers 400. */
    @Test
    void restValueErrors() throws Exception {
        assertEquals(400, post("recall", Map.of("user", "v1", "query", "x", "k", "many")).status());
        assertEquals(400, post("remember", Map.of("user", "v1", "content", "x", "pinned", "maybe")).status());
        assertEquals(400, post("remember", Map.of("user", "v1", "content", "x", "tags", List.of("a"))).status());
        assertEquals(400, post("remember", Map.of("user", 7, "content", "x")).status());
        assertEquals(400, post("history", "[1,2]").status());
        assertEquals(400, post("audit", "{not json").status());
    }

    /** Id stability: the same write in one scope gives one id and one record; another scope gives another id. */
    @Test
    void idStability() throws Exception {
        String first = remember("i1", "same words");
        assertEquals(first, remember("i1", "same words"));
        assertEquals(1, ids("i1").size());
        assertNotEquals(first, remember("i2", "same words"));
        assertNotEquals(first, remember("i1", "other words"));
    }

    /** Recall ranking: of two equal matches the newer ranks first through decay; without decay the tie stays. */
    @Test
    void recallDecay() throws Exception {
        MemoryScope s = MemoryScope.builder().user("dk1").build();
        store(s, "a-old", "salsa dancing on fridays", Instant.now().minus(90, ChronoUnit.DAYS));
        store(s, "b-new", "salsa dancing on fridays", Instant.now());
        assertEquals("b-new", post("recall", Map.of("user", "dk1", "query", "salsa dancing")).at("hits.0.id"));
        TestNode.Reply off = post("recall", Map.of("user", "dk1", "query", "salsa dancing", "decay_half_life_days", 0));
        assertEquals("a-old", off.at("hits.0.id"));
        assertEquals(off.at("hits.0.score"), off.at("hits.1.score"));
    }

    /** Forget rules: a scope wipe spares pinned memories unless pinned_exempt is false; no ids and no scope is 400. */
    @Test
    void forgetRules() throws Exception {
        post("remember", Map.of("user", "fr1", "content", "pinned fact", "pinned", true));
        remember("fr1", "loose fact");
        assertEquals(2, ids("fr1").size());
        post("forget", Map.of("user", "fr1"));
        assertEquals("pinned fact", list(Map.of("user", "fr1")).get(0).get("memory"));
        assertEquals(1, ids("fr1").size());
        post("forget", Map.of("user", "fr1", "pinned_exempt", false));
        assertEquals(0, ids("fr1").size());
        assertEquals(400, post("forget", Map.of()).status());
    }
}
