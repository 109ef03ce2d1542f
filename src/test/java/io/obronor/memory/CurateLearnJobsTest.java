/*
 * Curate, learn (start, status, cancel, resume) and the curate profile through the REST routes of a stand-in
 * node.
 */
package io.obronor.memory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test writes under a user, job id or profile name that no other test uses, so the shared
 * nodes can serve all the tests in any order.
 */
class CurateLearnJobsTest {
    private static final String CURATE = "/_plugins/_memory/curate";
    private static final String LEARN = "/_plugins/_memory/learn";
    private static final String PROFILE = "/_plugins/_memory/curate/profile/";
    private static TestNode n;
    private static TestNode m;

    /**
     * The nodes start once for the whole class and every test shares them; stop closes both after
     * the last test.
     */
    @BeforeAll
    static void start() throws Exception {
        n = TestNode.start();
        m = TestNode.startWithChat();
    }

    @AfterAll
    static void stop() {
        n.close();
        m.close();
    }

    /**
     * Reduces the list route's reply to the memory texts alone, in the order the route returns
     * them, so assertions can compare plain lists of strings.
     */
    private static List<?> memories(TestNode node, String user) throws Exception {
        return ((List<?>) node.post("/_plugins/_memory/list", Map.of("user", user)).at("memories")).stream()
            .map(x -> ((Map<?, ?>) x).get("memory")).toList();
    }

    /**
     * Always writes through n and returns the new memory's id for later ops or checks.
     */
    private static String remember(String user, String content) throws Exception {
        return (String) n.post("/_plugins/_memory/remember", Map.of("user", user, "content", content)).at("memory_id");
    }

    /**
     * Builds a learn document that carries one prepared fact instead of raw text; as_of is an ISO
     * date string, the form LocalDate.toString produces in the cancel test.
     */
    private static Map<String, Object> doc(String id, String asOf, String text, String kind) {
        return Map.of("id", id, "as_of", asOf, "facts", List.of(Map.of("text", text, "kind", kind)));
    }

    /**
     * Polls call until done accepts the reply or about 20 seconds pass, sleeping 20 ms between
     * calls; on timeout it returns the last reply without failing, so the caller's assertions show
     * the state it was stuck in.
     */
    private static TestNode.Reply until(Callable<TestNode.Reply> call, Predicate<TestNode.Reply> done) throws Exception {
        // The first call runs before the deadline is set, so a reply is returned even when done
        // never holds.
        TestNode.Reply r = call.call();
        for (long end = System.currentTimeMillis() + 20_000; !done.test(r) && System.currentTimeMillis() < end; r = call.call()) {
            Thread.sleep(20);
        }
        return r;
    }

    /** Explicit ops in exchange mode are applied as the reconciler decides; an unknown id is refused. */
    @Test
    void curateAppliesExplicitOps() throws Exception {
        String held = remember("c1", "User likes green tea");
        // The add and the delete of a held id are meant to be accepted, while the update names an
        // id that was never stored.
        TestNode.Reply r = n.post(CURATE, Map.of("user", "c1", "exchange", Map.of("user", "I drink black coffee now"),
            "ops", List.of(Map.of("op", "add", "text", "User prefers black coffee", "kind", "preference"),
                Map.of("op", "delete", "id", held),
                Map.of("op", "update", "id", "m-missing", "text", "User likes tea", "kind", "preference"))));
        assertEquals(200, r.status(), String.valueOf(r.body()));
        // Only applied ops appear here, in request order, so the refused update is absent.
        assertEquals(List.of("add", "delete"), ((List<?>) r.at("applied")).stream().map(a -> ((Map<?, ?>) a).get("op")).toList());
        // Decisions keep one entry per requested op, so index 2 is the refused update.
        assertEquals("unknown_id", r.at("decisions.2.refusal"));
        // The delete removed the green tea memory, leaving only the added one.
        assertEquals(List.of("User prefers black coffee"), memories(n, "c1"));
    }

    /** Malformed curate requests are refused with their reason before anything runs. */
    @Test
    void curateRefusesBadRequests() throws Exception {
        Map<String, Object> ex = Map.of("user", "hi");
        // ops must be a list; a plain string is refused.
        assertEquals(400, n.post(CURATE, Map.of("user", "c2", "exchange", ex, "ops", "add")).status());
        TestNode.Reply r = n.post(CURATE, Map.of("user", "c2", "exchange", ex, "ops", List.of(Map.of("op", "delete"))));
        // The reason points at the first op, a delete that carries no id.
        assertTrue(String.valueOf(r.at("error.reason")).contains("[ops][0]"), String.valueOf(r.body()));
        // Without exchange, ops or facts there is nothing to curate.
        assertEquals(400, n.post(CURATE, Map.of("user", "c2")).status());
        // An unrecognised model name is refused.
        assertEquals(400, n.post(CURATE, Map.of("user", "c2", "exchange", ex, "model", "other-model")).status());
    }

    /** A dry_run reports the decisions but leaves the store unchanged. */
    @Test
    void curateDryRunChangesNothing() throws Exception {
        String held = remember("c3", "User likes hiking");
        TestNode.Reply r = n.post(CURATE, Map.of("user", "c3", "dry_run", true, "exchange", Map.of("user", "x"),
            "ops", List.of(Map.of("op", "delete", "id", held))));
        // The decision is still evaluated and accepted even though nothing is written.
        assertEquals(true, r.at("decisions.0.accepted"));
        assertEquals(List.of(), r.at("applied"));
        // The held memory is still stored.
        assertEquals(1, memories(n, "c3").size());
    }

    /** Facts mode works without a chat model: facts fold into the most precise one, written with provenance. */
    @Test
    void curateFactsWithoutModel() throws Exception {
        TestNode.Reply r = n.post(CURATE, Map.of("user", "c4", "source", "mail", "facts", List.of(
            Map.of("text", "User works at Acme", "kind", "work"), Map.of("text", "User works at Acme as a chemist", "kind", "work"))));
        // With no chat model on this node the route reports the rule path.
        assertEquals("rules", r.at("via"));
        // The first fact is refused as covered, since the second repeats it and adds a detail.
        assertEquals("covered", r.at("decisions.0.refusal"));
        TestNode.Reply list = n.post("/_plugins/_memory/list", Map.of("user", "c4"));
        // The kept text is the more precise fact, and its source tag comes from the request's
        // source field.
        assertEquals(List.of("User works at Acme as a chemist", "mail"), List.of(list.at("memories.0.memory"), list.at("memories.0.tags.source")));
    }

    /** Documents that carry facts learn without a chat model. */
    @Test
    void learnCarriedFactsWithoutModel() throws Exception {
        TestNode.Reply r = n.post(LEARN, Map.of("user", "l1", "documents", List.of(
            doc("d1", "2025-01-05", "User lives in Oslo", "identity"))));
        // Without wait_for_completion=false the call returns only after the job has finished.
        assertEquals("done", r.at("status"), String.valueOf(r.body()));
        assertEquals(List.of("User lives in Oslo"), memories(n, "l1"));
        // A document with plain text and no facts is refused on this node.
        assertEquals(400, n.post(LEARN, Map.of("user", "l1", "documents", List.of(Map.of("text", "plain text")))).status());
    }

    /** A job started without waiting is polled to its final state and totals; an unknown job is 404. */
    @Test
    void learnStatusShowsTotals() throws Exception {
        // The two documents, two months apart, end up in two windows, as the totals below show.
        n.post(LEARN + "?wait_for_completion=false", Map.of("user", "l2", "job_id", "st", "documents", List.of(
            doc("d1", "2025-01-05", "User plays chess", "fact"), doc("d2", "2025-03-05", "User owns a cat", "fact"))));
        // Polling stops once the status leaves running.
        TestNode.Reply r = until(() -> n.get(LEARN + "/st?user=l2"), x -> !"running".equals(x.at("status")));
        assertEquals("done", r.at("status"));
        assertEquals(2, r.at("totals.windows_done"));
        assertEquals(2, r.at("totals.learned"));
        // The same job id under another user is not found, so jobs are looked up per user.
        assertEquals(404, n.get(LEARN + "/st?user=other").status());
    }

    /** Cancelling a running job stops it before its last window. */
    @Test
    void learnCancelStopsRunningJob() throws Exception {
        List<Object> docs = new ArrayList<>();
        // 300 documents one month apart, from January 2000 (i = 0) to December 2024 (i = 299),
        // give enough windows for the cancel to arrive while the job still runs.
        for (int i = 0; i < 300; i++) {
            docs.add(doc("d" + i, LocalDate.of(2000, 1, 1).plusMonths(i).toString(), "User visited place " + i, "fact"));
        }
        TestNode.Reply started = n.post(LEARN + "?wait_for_completion=false", Map.of("user", "l3", "job_id", "cx", "documents", docs));
        // The start without waiting answers at once, while the job is still running.
        assertEquals("running", started.at("status"));
        // The cancel route takes no body.
        assertEquals(200, n.post(LEARN + "/cx/_cancel?user=l3", null).status());
        TestNode.Reply r = until(() -> n.get(LEARN + "/cx?user=l3"), x -> !"running".equals(x.at("status")));
        assertEquals("cancelled", r.at("status"));
        // Fewer than all 300 windows completed, so the cancel cut the job short.
        assertTrue(((Number) r.at("totals.windows_done")).intValue() < 300);
    }

    /** Learn resume: a re-run with the same job_id skips the unchanged window and relearns the changed one. */
    @Test
    void learnRerunSkipsUnchangedWindows() throws Exception {
        Map<String, Object> jan = doc("d1", "2025-01-05", "User lives in Oslo", "identity");
        // Reusing the job_id rr in both runs is what lets the second run resume the first.
        TestNode.Reply first = n.post(LEARN, Map.of("user", "l4", "job_id", "rr", "documents",
            List.of(jan, doc("d2", "2025-02-05", "User plays golf", "fact"))));
        TestNode.Reply again = n.post(LEARN, Map.of("user", "l4", "job_id", "rr", "documents",
            List.of(jan, doc("d2", "2025-02-05", "User plays tennis", "fact"))));
        // The unchanged January window keeps its completion time, so it was skipped rather than
        // redone.
        assertEquals(first.at("windows.0.done_at"), again.at("windows.0.done_at"));
        // The changed February window gets a new digest from its new fact.
        assertNotEquals(first.at("windows.1.digest"), again.at("windows.1.digest"));
        // resumed counts the one window carried over from the first run.
        assertEquals(1, again.at("resumed"));
        // Three memories mean relearning the changed window added the tennis fact alongside golf
        // instead of replacing it, and Oslo was not learned twice.
        assertEquals(3, memories(n, "l4").size());
    }

    /** An org without a profile reads the neutral one; a stored profile reads back as stored. */
    @Test
    void curateProfileGet() throws Exception {
        TestNode.Reply r = n.get(PROFILE + "p1");
        // p1 has no stored profile, so the neutral default comes back with configured false.
        assertEquals(false, r.at("configured"));
        assertEquals("neutral", r.at("profile.name"));
        // The PUT body sets only kinds, which then read back unchanged.
        n.call("PUT", PROFILE + "p1", Map.of("kinds", List.of("food")));
        r = n.get(PROFILE + "p1");
        assertEquals(true, r.at("configured"));
        assertEquals(List.of("food"), r.at("profile.kinds"));
    }

    /** Put creates then updates, an invalid body is refused, delete resets once. */
    @Test
    void curateProfilePutAndDelete() throws Exception {
        assertEquals("created", n.call("PUT", PROFILE + "p2", Map.of("kinds", List.of("food"))).at("result"));
        // A second PUT to the same org reports an update, even though it sets a different field.
        assertEquals("updated", n.call("PUT", PROFILE + "p2", Map.of("max_held", 10)).at("result"));
        // This kind value is rejected and the stored profile is left as it was.
        assertEquals(400, n.call("PUT", PROFILE + "p2", Map.of("kinds", List.of("Not A Kind"))).status());
        assertEquals("deleted", n.call("DELETE", PROFILE + "p2", null).at("result"));
        // Deleting again finds nothing, so a reset happens once.
        assertEquals("not_found", n.call("DELETE", PROFILE + "p2", null).at("result"));
    }

    /** An org's profile changes the curate decisions of that org; a reset restores the neutral ones. */
    @Test
    void curateProfileChangesDecisions() throws Exception {
        // tenant p3 selects the profile, and dry_run keeps the store unchanged across both curate
        // calls.
        Map<String, Object> body = Map.of("tenant", "p3", "user", "u", "dry_run", true,
            "facts", List.of(Map.of("text", "User works at Acme", "kind", "work")));
        n.call("PUT", PROFILE + "p3", Map.of("kinds", List.of("food")));
        TestNode.Reply r = n.post(CURATE, body);
        assertEquals("p3", r.at("profile"));
        // The profile allows only food, so a work fact is refused.
        assertEquals("unknown_kind", r.at("decisions.0.refusal"));
        n.call("DELETE", PROFILE + "p3", null);
        // After the delete, the neutral profile accepts the same fact.
        assertEquals(true, n.post(CURATE, body).at("decisions.0.accepted"));
    }

    /** Curate, exchange mode: the chat model proposes from the user's words; a pinned memory changes on their explicit word. */
    @Test
    void curateExchangeWithModel() throws Exception {
        // Seeds a Berlin memory in facts mode before the exchange.
        m.post(CURATE, Map.of("user", "x1", "facts", List.of(Map.of("text", "User lives in Berlin", "kind", "identity"))));
        TestNode.Reply r = m.post(CURATE, Map.of("user", "x1", "exchange", Map.of("user", "I moved to Paris.", "assistant", "Nice!")));
        // The model proposes updating the Berlin memory instead of adding a new one.
        assertEquals(List.of("model", "update"), List.of(r.at("via"), r.at("applied.0.op")), String.valueOf(r.body()));
        // The explicit code records that the user's own words stated the move.
        assertEquals(List.of("accepted", "explicit"), r.at("applied.0.codes"));
        // The update replaces the Berlin text, so only one memory remains.
        assertEquals(List.of("User moved to Paris."), memories(m, "x1"));
    }

    /** Learn with a chat model: document text is read in model batches and the facts found are learned. */
    @Test
    void learnWithModel() throws Exception {
        TestNode.Reply r = m.post(LEARN, Map.of("user", "x2", "documents", List.of(
            Map.of("id", "d1", "as_of", "2025-04-02", "text", "I play the violin in an orchestra."),
            Map.of("id", "d2", "as_of", "2025-05-09", "text", "Thanks for the lovely dinner. I adopted a greyhound."))));
        // Two documents give two batches; batches is compared as a long because its JSON number
        // may come back as int or long.
        assertEquals(List.of("done", "model", 2L), List.of(r.at("status"), r.at("via"), ((Number) r.at("totals.batches")).longValue()),
            String.valueOf(r.body()));
        // At least one model call per batch.
        assertTrue(((Number) r.at("calls")).intValue() >= 2);
        // Compared as a set, because the order of the list is not what is being tested.
        assertEquals(Set.of("The user plays the violin in an orchestra.", "The user adopted a greyhound."), Set.copyOf(memories(m, "x2")));
    }
}
