/* Learn rules: request parsing, privacy screening of extracted facts, and window planning. */
package io.skylite.memory.learn;

import io.obronor.memory.service.CompliancePrivacy;
import io.skylite.memory.transport.MemoryLearnRequest;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The helpers build raw request bodies and documents, so each case pins one parsing, screening or
 * planning rule by its outcome.
 */
class LearnRulesTest {
    /**
     * One minimal document, so that a request passes the documents-or-source check and any refusal
     * comes from the field under test.
     */
    private static final List<Object> DOCS = List.of(Map.of("text", "t"));

    /**
     * Copies into a HashMap because the map from Map.of cannot be written to; pairs then go in
     * order, a repeated key overwriting, and an odd count of arguments fails on kv[i + 1].
     */
    private static Map<String, Object> body(Object... kv) {
        Map<String, Object> m = new HashMap<>(Map.of("user", "u"));
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * Fails the test when parse accepts the body; otherwise returns the message, so callers can
     * check which field it names.
     */
    private static String refusal(Map<String, Object> body) {
        return assertThrows(IllegalArgumentException.class, () -> LearnRequests.parse(body)).getMessage();
    }

    /**
     * Only id, date (fourth argument) and text (fifth) are set; every other field is null.
     */
    private static LearnDocument doc(String id, String date, String text) {
        return new LearnDocument(id, null, null, date, text, null, null, null, null);
    }

    /** LearnRequests.parse: documents XOR source, job_id, string and boolean flags, reference_date. */
    @Test
    void parsesAndRefusesRequests() {
        // Neither documents nor source is given.
        assertTrue(refusal(body()).contains("[documents] or [source]"));
        // Both are given, which is refused just as neither is.
        assertTrue(refusal(body("documents", DOCS, "source", Map.of("index", "i"))).contains("[documents] or [source]"));
        // "Job 1" is refused here while "j-1" passes below.
        assertTrue(refusal(body("documents", DOCS, "job_id", "Job 1")).contains("[job_id]"));
        // A flag given as a string must read as a boolean; "yes" does not, though " TRUE" and
        // "True" below do.
        assertTrue(refusal(body("documents", DOCS, "dry_run", "yes")).contains("[dry_run]"));
        // February 30 does not exist; the next line shows that an unpadded month is also refused,
        // while 2024-02-29, a leap day, passes.
        assertTrue(refusal(body("documents", DOCS, "reference_date", "2025-02-30")).contains("[reference_date]"));
        assertTrue(refusal(body("documents", DOCS, "reference_date", "2025-2-1")).contains("[reference_date]"));
        // The source size arrives as the string "20" and comes back as the int 20, and " TRUE"
        // with its space and capitals reads as true.
        MemoryLearnRequest r = LearnRequests.parse(body("source", Map.of("index", "mail", "size", "20"), "job_id", "j-1",
            "dry_run", " TRUE", "wait_for_completion", false, "reference_date", "2024-02-29"));
        assertEquals(List.of(true, false, 20, "j-1", "u"), List.of(r.dryRun(), r.waitForCompletion(), r.source().size(), r.jobId(),
            r.scope().user()));
        // dry_run defaults to false when absent.
        assertEquals(List.of(false, true), List.of(LearnRequests.parse(body("documents", DOCS)).dryRun(),
            LearnRequests.parse(body("documents", DOCS, "wait_for_completion", "True")).waitForCompletion()));
    }

    /** PrivacyFilter: facts touching a dropped category (or entity type) are refused, others kept. */
    @Test
    void privacyDropsSensitiveFacts() {
        // Two facts plus one entry of type call whose subject holds a phone number.
        LearnDocument d = new LearnDocument("d", null, null, "2025-01-02", null, null, null, List.of(
            Map.of("text", "User's email is bob@example.com", "kind", "fact"), Map.of("text", "User likes rye bread", "kind", "fact")),
            List.of(Map.of("type", "call", "subject", "called +1 415 555 0100")));
        Extraction.Result r = Extraction.fromDocument(LearnProfile.defaults(), new PrivacyFilter(Set.of("contact"), CompliancePrivacy.INSTANCE), d);
        assertEquals(List.of("User likes rye bread"), r.facts().stream().map(Extraction.Proposal::text).toList());
        // The count of 2 covers the email fact and the call entry, so entries other than facts are
        // screened and counted too.
        assertEquals(Map.of("privacy:contact", 2), r.refused());
        // An email falls outside the payment category, so dropped gives null, meaning kept.
        assertNull(new PrivacyFilter(Set.of("payment"), CompliancePrivacy.INSTANCE).dropped("mail bob@example.com"));
        // A dropped set may name an entity type, and dropped then returns that name.
        assertEquals("email_address", new PrivacyFilter(Set.of("email_address"), CompliancePrivacy.INSTANCE).dropped("bob@example.com"));
    }

    /** Windows.plan: keys sorted with undated last; a digest follows a window's content, not document order. */
    @Test
    void plansWindows() {
        LearnProfile p = LearnProfile.defaults();
        List<LearnDocument> docs = List.of(doc("a", "2025-03-04", "x"), doc("b", null, "y"), doc("c", "2024-12-01", "z"),
            doc("d", "2025-03-01", "w"), doc("e", null, "u"));
        List<Windows.Window> ws = Windows.plan(p, docs);
        // Months sort ascending; b and e, both undated, share one window that comes last.
        assertEquals(List.of("2024-12", "2025-03", "undated"), ws.stream().map(Windows.Window::key).toList());
        // Within a window documents follow date: d (2025-03-01) before a (2025-03-04).
        assertEquals(List.of("d", "a"), ws.get(1).documents().stream().map(LearnDocument::id).toList());
        // The same documents in reverse order.
        List<Windows.Window> reordered = Windows.plan(p, List.of(docs.get(4), docs.get(3), docs.get(2), docs.get(1), docs.get(0)));
        assertEquals(ws.stream().map(Windows.Window::digest).toList(), reordered.stream().map(Windows.Window::digest).toList());
        // Only d's text changes, from w to v.
        List<Windows.Window> changed = Windows.plan(p, List.of(docs.get(0), docs.get(1), docs.get(2), doc("d", "2025-03-01", "v"), docs.get(4)));
        // The 2024-12 window holds no changed document, so its digest stays the same.
        assertEquals(ws.get(0).digest(), changed.get(0).digest());
        assertNotEquals(ws.get(1).digest(), changed.get(1).digest());
    }
}
