/*
 * Audit failure notes and conversation messages are masked under the fedramp profile, and read redaction
 * sees the reader.
 */
package io.obronor.memory;

import com.sun.net.httpserver.HttpServer;
import io.obronor.memory.index.MemoryIndices;
import io.obronor.ml.common.engine.memory.DurableConversationStore;
import io.obronor.ml.common.engine.memory.DurableConversationStoreHolder;
import io.skylite.common.unit.TimeValue;
import io.skylite.core.action.get.GetRequest;
import io.skylite.ml.common.conversation.Interaction;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One node serves every test here: auditing and conversation redaction both use the fedramp
 * profile, the auditor role is exempt from conversation redaction, and the HTTP embedder points at
 * a local server that refuses all requests.
 */
class RedactionTest {
    /**
     * Raw text with an e-mail address and a card number; MASKED is the form the fedramp profile
     * turns it into, with each span replaced by its entity label.
     */
    private static final String PII = "mail jane@example.com card 4111 1111 1111 1111";
    private static final String MASKED = "mail [EMAIL_ADDRESS] card [CREDIT_CARD]";
    private static final String C = "/_plugins/_memory/conversations";
    /**
     * Answers every request with 400 and echoes the request body, so the embedder's error carries
     * the submitted text back into the failure note that failureNoteIsMasked inspects.
     */
    private static HttpServer refusing;
    private static TestNode n;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the OS choose a free port; the embedding endpoint setting below reads it
        // back through getAddress.
        refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", ex -> {
            // The whole body is read first so sendResponseHeaders can declare its exact length;
            // close ends the exchange so the client is not left waiting.
            byte[] quoted = ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(400, quoted.length);
            ex.getResponseBody().write(quoted);
            ex.close();
        });
        refusing.start();
        n = TestNode.start("plugins.memory.audit.enabled", "true", "plugins.memory.audit.redact_profile", "fedramp",
            "plugins.memory.embedding.provider", "http",
            "plugins.memory.embedding.endpoint", "http://127.0.0.1:" + refusing.getAddress().getPort() + "/v1/embeddings",
            "plugins.memory.conversation.redact_profile", "fedramp", "plugins.memory.conversation.redact_exempt_roles", "auditor");
    }

    @AfterAll
    static void stop() {
        // The node is closed first; stop(0) then shuts the server at once, without a grace period
        // for open exchanges.
        n.close();
        refusing.stop(0);
    }

    /** Audit profile: a remember failing because the embedding service quotes the text back is audited with a masked note. */
    @Test
    void failureNoteIsMasked() throws Exception {
        // The embedding call gets 400, so the remember fails with 500, and the failure is still
        // audited under user r1.
        assertEquals(500, n.post("/_plugins/_memory/remember", Map.of("user", "r1", "content", PII)).status());
        TestNode.Reply audit = n.post("/_plugins/_memory/audit", Map.of("user", "r1"));
        String note = (String) audit.at("records.0.note");
        assertEquals(List.of("remember", "error"), List.of(audit.at("records.0.op"), audit.at("records.0.outcome")));
        // The note must hold the masked form and neither the address nor the card digits; the note
        // itself is the failure message, so a miss shows what was written.
        assertTrue(note.contains(MASKED) && !note.contains("jane@") && !note.contains("4111"), note);
    }

    /** Conversation profile: a message is stored masked, and an exempt role reads it as stored. */
    @Test
    void messageIsStoredMasked() throws Exception {
        // X-Roles carries the exempt role, and the org attribute header sets the org that
        // messagesIndex is keyed on below.
        String[] auditor = {"X-User", "alice", "X-Roles", "auditor", "X-Attr-attr.jwt.org", "acme"};
        String cid = (String) n.call("POST", C, Map.of("name", "c"), auditor).at("conversation_id");
        String mid = (String) n.call("POST", C + "/" + cid + "/messages", Map.of("input", PII), auditor).at("message_id");
        // Reads the document straight from the org's messages index, past any REST read redaction,
        // so the value is exactly what was written.
        Object stored = n.node.client().get(new GetRequest(MemoryIndices.messagesIndex("acme"), mid))
            .actionGet(TimeValue.timeValueSeconds(5)).getSourceAsMap().get("input");
        // Both the stored input and the exempt reader's REST view equal MASKED, because the
        // exemption only lifts read redaction and cannot undo masking done at write time.
        assertEquals(List.of(MASKED, MASKED), List.of(stored, n.call("GET", "/_plugins/_memory/messages/" + mid, null, auditor).at("input")));
    }

    /** Read redaction sees the reader, over REST and through the durable store: text stored unmasked reads masked, except by an exempt role. */
    @Test
    void exemptRoleReadsUnmaskedText() throws Exception {
        String[] alice = {"X-User", "alice", "X-Attr-attr.jwt.org", "acme"};
        String[] auditor = {"X-User", "alice", "X-Roles", "auditor", "X-Attr-attr.jwt.org", "acme"};
        // Write masking is switched off so the message is stored raw; the finally block puts
        // fedramp back even if a call throws, since later tests share the node.
        n.node.updateClusterSettings(Map.of("plugins.memory.conversation.redact_profile", "none"), Map.of());
        String mid;
        try {
            String cid = (String) n.call("POST", C, Map.of("name", "c"), alice).at("conversation_id");
            mid = (String) n.call("POST", C + "/" + cid + "/messages", Map.of("input", PII), alice).at("message_id");
        } finally {
            n.node.updateClusterSettings(Map.of("plugins.memory.conversation.redact_profile", "fedramp"), Map.of());
        }
        // With fedramp back on, the same raw text reads unchanged for the exempt role and masked
        // for a caller without roles.
        assertEquals(List.of(PII, MASKED), List.of(n.call("GET", "/_plugins/_memory/messages/" + mid, null, auditor).at("input"),
            n.call("GET", "/_plugins/_memory/messages/" + mid, null, alice).at("input")));
        DurableConversationStore d = DurableConversationStoreHolder.get();
        // signedIn sets the caller in the thread context, so the durable store redacts just as
        // REST does; an empty roles string gives a caller with no role.
        assertEquals(List.of(PII, MASKED), List.of(n.<Interaction>signedIn("alice", "auditor", "acme", l -> d.getInteraction(mid, l)).input(),
            n.<Interaction>signedIn("alice", "", "acme", l -> d.getInteraction(mid, l)).input()));
    }
}
