/*
 * Background jobs: usage flush, audit purge, relayout scheduler and retention sweep, as the node schedules them.
 */
package io.obronor.memory;

import io.obronor.memory.service.MemoryStore;
import io.skylite.common.unit.TimeValue;
import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.action.support.IndicesOptions;
import io.skylite.core.action.support.PlainActionFuture;
import io.skylite.core.search.SearchHit;
import io.skylite.core.search.SearchRequest;
import io.skylite.memory.model.AuditOp;
import io.skylite.memory.model.AuditRecord;
import io.skylite.memory.model.MemoryRecord;
import io.skylite.memory.model.MemoryScope;
import io.skylite.memory.model.WorkingRecord;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One node serves all tests. Relayout and retention run every second, and audit is on with a
 * one-day retention. Each test uses its own org (b42 to b45, keep45), so rows from one test do not
 * reach another's assertions.
 */
class BackgroundJobsTest {
    private static final String M = "/_plugins/_memory/";
    /**
     * Three days in the past: older than the one-day audit retention and the 1d TTLs set in
     * retentionSweep, so rows stamped with it are due for removal.
     */
    private static final Instant OLD = Instant.now().minusSeconds(3 * 86_400);
    private static TestNode n;
    private static MemoryStore store;

    @BeforeAll
    static void start() throws Exception {
        n = TestNode.start("plugins.memory.relayout.interval", "1s", "plugins.memory.retention.interval", "1s",
            "plugins.memory.audit.enabled", "true", "plugins.memory.audit.retention_days", "1");
        store = n.component(MemoryStore.class);
    }

    @AfterAll
    static void stop() {
        n.close();
    }

    private static void remember(String org, String content) throws Exception {
        assertEquals(200, n.post(M + "remember", Map.of("tenant", org, "user", "u", "content", content)).status());
    }

    private static MemoryScope scope(String org) {
        return MemoryScope.builder().tenant(org).user("u").build();
    }

    /**
     * Blocks for at most ten seconds. actionGet throws if the call fails or times out.
     */
    private static <T> T await(Consumer<PlainActionFuture<T>> call) {
        PlainActionFuture<T> f = new PlainActionFuture<>();
        call.accept(f);
        return f.actionGet(TimeValue.timeValueSeconds(10));
    }

    /**
     * The lenient options let the search return no hits instead of failing when the usage index
     * does not exist yet before the first flush.
     */
    private static String docs(String index) {
        SearchResponse r = await(f -> n.node.client().search(new SearchRequest().indices(index)
            .indicesOptions(IndicesOptions.lenientExpandOpen()), f));
        // Hit sources are printed as maps, which is why assertions look for text such as
        // "org=b42".
        return Arrays.stream(r.getHits().getHits()).map(SearchHit::getSourceAsMap).toList().toString();
    }

    /**
     * Checked exceptions are wrapped so that this helper and state can be called inside the
     * Supplier given to poll.
     */
    private static String body(String route, String org) {
        try {
            return String.valueOf(n.post(M + route, Map.of("tenant", org, "user", "u")).body());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String state(String org) {
        try {
            return String.valueOf(n.get(M + "org/" + org + "/relayout").at("state"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Checks up to 100 times, 100 ms apart (about ten seconds), then asserts the condition one
     * last time so a timeout fails the test.
     */
    private static void poll(Supplier<Boolean> done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.get(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.get());
    }

    /** The periodic flush moves this node's embedding counters into the usage index. */
    @Test
    void usageFlush() throws Exception {
        remember("b42", "counted once");
        // No usage row exists before the flush. runPeriodicNow then runs the scheduled jobs at
        // once instead of waiting for their interval.
        assertFalse(docs(".plugins-memory-usage").contains("org=b42"));
        n.node.threadPool().runPeriodicNow();
        String rows = docs(".plugins-memory-usage");
        // One remember counts as one embedding call, hence calls=1.
        assertTrue(rows.contains("org=b42") && rows.contains("calls=1"), rows);
    }

    /** The audit purge drops audit rows older than the retention and keeps recent ones. */
    @Test
    void auditPurge() throws Exception {
        remember("b43", "audited write");
        // An audit row is written straight into the store with a three-day-old time. The purge
        // must drop it while keeping the fresh row left by the remember.
        BackgroundJobsTest.<String>await(f -> store.indexAudit(
            new AuditRecord(null, AuditOp.FORGET, scope("b43"), "u", null, 1, "ok", null, OLD), f));
        assertTrue(body("audit", "b43").contains("op=forget"));
        n.node.threadPool().runPeriodicNow();
        String rows = body("audit", "b43");
        assertTrue(rows.contains("op=remember") && !rows.contains("op=forget"), rows);
    }

    /** The relayout scheduler drives an org's relayout in progress to its end. */
    @Test
    void relayoutTick() throws Exception {
        // Routing is turned off while both memories are written, then turned on with one document
        // per pass. The relayout therefore has two memories to move and needs more than one pass.
        n.node.updateClusterSettings(Map.of("plugins.memory.longterm.routing.enabled", "false"), Map.of());
        remember("b44", "first of two");
        remember("b44", "second of two");
        n.node.updateClusterSettings(Map.of("plugins.memory.longterm.routing.enabled", "true",
            "plugins.memory.relayout.docs_per_pass", "1"), Map.of());
        TestNode.Reply r = n.post(M + "org/b44/relayout", null);
        assertEquals("running", r.at("state"), String.valueOf(r.body()));
        poll(() -> state("b44").equals("done"));
        // Both memories written above are moved, so moved is 2.
        assertEquals(2, n.get(M + "org/b44/relayout").at("moved"));
        // The pass size is put back up so that later relayouts on the shared node are not slowed
        // to one document per pass.
        n.node.updateClusterSettings(Map.of("plugins.memory.relayout.docs_per_pass", "1000"), Map.of());
    }

    /** The retention sweep removes aged working turns and unused, unpinned long-term memories; an org kept forever keeps its turns. */
    @Test
    void retentionSweep() throws Exception {
        // Both TTLs are one day. The keep45 org's working TTL of -1 keeps its turns however old
        // they are.
        assertEquals(200, n.call("PUT", "/_cluster/settings", Map.of("persistent", Map.of(
            "plugins.memory.retention.working_ttl", "1d", "plugins.memory.retention.longterm_ttl", "1d",
            "plugins.memory.org.keep45.retention.working_ttl", "-1"))).status());
        remember("b45", "fresh fact");
        // The stale keep45 turn is stamped with the old time and must still be there after the
        // sweep.
        BackgroundJobsTest.<String>await(f -> store.indexWorking(
            new WorkingRecord(null, scope("keep45"), "user", "stale kept", null, null, null, null, OLD), f));
        // One b45 turn is backdated and one is current, so the sweep has to tell them apart by
        // age.
        for (String text : List.of("stale turn", "recent turn")) {
            Instant at = text.startsWith("stale") ? OLD : Instant.now();
            BackgroundJobsTest.<String>await(f -> store.indexWorking(
                new WorkingRecord(null, scope("b45"), "user", text, null, null, null, null, at), f));
        }
        // Both long-term records were created and last used three days ago, and only pinning
        // differs. The pinned one must survive and the unpinned one must go.
        for (boolean pinned : List.of(true, false)) {
            MemoryRecord old = MemoryRecord.builder().id("old-" + pinned).scope(scope("b45")).memory(pinned ? "aged keeper" : "aged stray")
                .pinned(pinned).createdTime(OLD).lastUsedTime(OLD).build();
            BackgroundJobsTest.<String>await(f -> store.indexLongTerm(".plugins-memory-longterm-b45", old, f));
        }
        // Waits for the one-second sweep to remove both the stale turn and the unpinned memory;
        // the assertions after it check what must remain.
        poll(() -> !body("history", "b45").contains("stale turn") && !body("list", "b45").contains("aged stray"));
        assertTrue(body("history", "b45").contains("recent turn"));
        assertTrue(body("history", "keep45").contains("stale kept"));
        String kept = body("list", "b45");
        assertTrue(kept.contains("aged keeper") && kept.contains("fresh fact"), kept);
    }
}
