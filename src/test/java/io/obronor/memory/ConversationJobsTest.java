/*
 * Durable conversations and messages over REST, and the durable store as the agent engine reaches it.
 */
package io.obronor.memory;

import io.obronor.ml.common.engine.memory.DurableConversationStore;
import io.obronor.ml.common.engine.memory.DurableConversationStoreHolder;
import io.skylite.SkyliteStatusException;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.update.UpdateResponse;
import io.skylite.core.rest.RestStatus;
import io.skylite.ml.common.conversation.ConversationMeta;
import io.skylite.ml.common.conversation.Interaction;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import static io.obronor.memory.TestNode.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * One node serves all tests. Each test uses its own user names (c27 to c35), and a "-other" suffix
 * plays a caller outside that scope, so lists and searches see only the test's own data.
 */
class ConversationJobsTest {
    private static final String C = "/_plugins/_memory/conversations";
    private static final String M = "/_plugins/_memory/messages/";
    private static TestNode n;

    @BeforeAll
    static void start() throws Exception {
        n = TestNode.start();
    }

    @AfterAll
    static void stop() {
        n.close();
    }

    /**
     * Map.of bodies are immutable, so the body is copied before the caller's user is added.
     */
    private static TestNode.Reply as(String user, String method, String path, Map<String, Object> body) throws Exception {
        Map<String, Object> b = new HashMap<>(body);
        b.put("user", user);
        return n.call(method, path, b);
    }

    private static String conversation(String user, String name) throws Exception {
        return (String) as(user, "POST", C, Map.of("name", name)).at("conversation_id");
    }

    private static String message(String user, String cid, Map<String, Object> body) throws Exception {
        return (String) as(user, "POST", C + "/" + cid + "/messages", body).at("message_id");
    }

    /**
     * Takes one field from each element of the list found at the given reply path.
     */
    private static List<Object> ids(TestNode.Reply r, String list, String field) {
        return ((List<?>) r.at(list)).stream().<Object>map(c -> ((Map<?, ?>) c).get(field)).toList();
    }

    /** A created conversation is stored in the caller's scope with its fields. */
    @Test
    void create() throws Exception {
        String id = (String) as("c27", "POST", C, Map.of("name", "trip", "application_type", "chat",
            "additional_info", Map.of("k", "v"))).at("conversation_id");
        TestNode.Reply got = as("c27", "GET", C + "/" + id, Map.of());
        // The stored user is the caller, showing that the conversation landed in the caller's
        // scope.
        assertEquals(List.of("trip", "chat", "v", "c27"),
            List.of(got.at("name"), got.at("application_type"), got.at("additional_info.k"), got.at("user")));
    }

    /** Get and list stay in the caller's scope; the list is most recently updated first, one page. */
    @Test
    void getAndList() throws Exception {
        String a = conversation("c28", "a");
        String b = conversation("c28", "b");
        conversation("c28-other", "x");
        // The pause makes the rename of a later than b's creation. With the list ordered by most
        // recent update, the order becomes a then b.
        Thread.sleep(5);
        as("c28", "PUT", C + "/" + a, Map.of("name", "a2"));
        // The other user's conversation is absent, and size=1 keeps only the first entry, a.
        assertEquals(List.of(a, b), ids(as("c28", "GET", C, Map.of()), "conversations", "conversation_id"));
        assertEquals(List.of(a), ids(as("c28", "GET", C + "?size=1", Map.of()), "conversations", "conversation_id"));
        assertEquals(404, as("c28-other", "GET", C + "/" + a, Map.of()).status());
    }

    /** An update renames and keeps the info; a caller outside the scope gets 404 and changes nothing. */
    @Test
    void update() throws Exception {
        String id = (String) as("c29", "POST", C, Map.of("name", "old", "additional_info", Map.of("k", "v"))).at("conversation_id");
        assertEquals("updated", as("c29", "PUT", C + "/" + id, Map.of("name", "new")).at("result"));
        // An update from outside the scope gets 404. The read after it shows the owner's name and
        // the untouched additional_info.
        assertEquals(404, as("c29-other", "PUT", C + "/" + id, Map.of("name", "stolen")).status());
        TestNode.Reply got = as("c29", "GET", C + "/" + id, Map.of());
        assertEquals(List.of("new", "v"), List.of(got.at("name"), got.at("additional_info.k")));
    }

    /** Deleting a conversation removes its messages too. */
    @Test
    void delete() throws Exception {
        String id = conversation("c30", "gone");
        String mid = message("c30", id, Map.of("input", "hi"));
        // After the conversation is deleted, both it and its message return 404.
        assertEquals("deleted", as("c30", "DELETE", C + "/" + id, Map.of()).at("result"));
        assertEquals(404, as("c30", "GET", C + "/" + id, Map.of()).status());
        assertEquals(404, as("c30", "GET", M + mid, Map.of()).status());
    }

    /** A message is appended to its conversation. */
    @Test
    void appendMessage() throws Exception {
        String id = conversation("c31", "talk");
        message("c31", id, Map.of("input", "hi", "response", "hello", "origin", "agent"));
        TestNode.Reply list = as("c31", "GET", C + "/" + id + "/messages", Map.of());
        assertEquals(List.of("hi", "hello", "agent", id), List.of(list.at("messages.0.input"), list.at("messages.0.response"),
            list.at("messages.0.origin"), list.at("messages.0.conversation_id")));
    }

    /** The list leaves traces out, get reads one message, traces lists a message's trace steps. */
    @Test
    void readMessages() throws Exception {
        String id = conversation("c32", "talk");
        String mid = message("c32", id, Map.of("input", "q"));
        // The second message becomes a trace step of the first through its parent id and trace
        // number 1.
        message("c32", id, Map.of("input", "step", "parent_interaction_id", mid, "trace_number", 1));
        // The message list shows only the parent; the trace step appears only under the traces
        // route.
        assertEquals(List.of(mid), ids(as("c32", "GET", C + "/" + id + "/messages", Map.of()), "messages", "message_id"));
        assertEquals("q", as("c32", "GET", M + mid, Map.of()).at("input"));
        TestNode.Reply traces = as("c32", "GET", M + mid + "/traces", Map.of());
        assertEquals(List.of("step", 1), List.of(traces.at("messages.0.input"), traces.at("messages.0.trace_number")));
    }

    /** A message's response is updated in scope; outside the scope it is a 404. */
    @Test
    void updateMessage() throws Exception {
        String mid = message("c33", conversation("c33", "talk"), Map.of("input", "q", "response", "a"));
        // The outside-scope update is tried first. The final read returns the owner's "b", not the
        // outsider's "x".
        assertEquals(404, as("c33-other", "PUT", M + mid, Map.of("response", "x")).status());
        assertEquals("updated", as("c33", "PUT", M + mid, Map.of("response", "b")).at("result"));
        assertEquals("b", as("c33", "GET", M + mid, Map.of()).at("response"));
    }

    /** A search source runs over the scope's conversations only. */
    @Test
    void searchConversations() throws Exception {
        String id = conversation("c34", "rome trip");
        conversation("c34", "cooking");
        conversation("c34-other", "rome trip");
        // The user goes in the query string because the body is the search source itself. Only
        // c34's matching conversation comes back, not "cooking" and not the other user's
        // conversation with the same name.
        TestNode.Reply r = n.post(C + "/_search?user=c34", Map.of("query", Map.of("match", Map.of("name", "rome"))));
        assertEquals(List.of(id), ids(r, "conversations", "conversation_id"));
    }

    /** A message search is bound to the conversation in the path. */
    @Test
    void searchMessages() throws Exception {
        String a = conversation("c35", "a");
        message("c35", a, Map.of("input", "hello there"));
        message("c35", conversation("c35", "b"), Map.of("input", "hello again"));
        // Both messages contain "hello", but only the one in conversation a is returned.
        TestNode.Reply r = n.post(C + "/" + a + "/messages/_search?user=c35", Map.of("query", Map.of("match", Map.of("input", "hello"))));
        assertEquals(List.of("hello there"), ids(r, "messages", "input"));
    }

    /** Durable store: the agent engine's create reads back, lands in the migration default org and is seen over REST. */
    @Test
    void durableStore() throws Exception {
        // Used with no signed-in caller here. The conversation is therefore created in the org
        // checked at the end.
        DurableConversationStore d = DurableConversationStoreHolder.get();
        String cid = await(l -> d.createConversation("agent chat", "app", Map.of("k", "v"), l));
        // A null template, parent and trace number make this a plain final turn.
        await((ActionListener<String> l) -> d.createInteraction(cid, "q?", null, "a!", "agent", Map.of(), null, null, l));
        ConversationMeta meta = await(l -> d.getConversation(cid, l));
        // A page from offset 0 with up to 10 turns; the single turn comes first.
        List<Interaction> turns = await(l -> d.getInteractions(cid, 0, 10, l));
        assertEquals(List.of("agent chat", "v", "q?", "a!"),
            List.of(meta.name(), meta.additionalInfos().get("k"), turns.get(0).input(), turns.get(0).response()));
        // A REST read with no user finds the conversation, and its tenant is "default".
        assertEquals("default", n.get(C + "/" + cid).at("tenant"));
    }

    /** Durable store: another caller's update of a conversation is a 404 and changes nothing. */
    @Test
    void durableStoreUpdateStaysInScope() throws Exception {
        DurableConversationStore d = DurableConversationStoreHolder.get();
        // The owner creates the conversation while signed in under the same org the second user
        // uses.
        String cid = n.<String>signedIn("alice", "", "acme", l -> d.createConversation("mine", "app", Map.of(), l));
        // The second user's update fails with an ExecutionException whose cause carries NOT_FOUND.
        ExecutionException e = assertThrows(ExecutionException.class, () -> n.<UpdateResponse>signedIn("bob", "", "acme",
            l -> d.updateConversation(cid, Map.of("name", "renamed by bob"), l)));
        assertEquals(RestStatus.NOT_FOUND, ((SkyliteStatusException) e.getCause()).status());
        // The owner still reads the original name, so the rejected update wrote nothing.
        assertEquals("mine", n.<ConversationMeta>signedIn("alice", "", "acme", l -> d.getConversation(cid, l)).name());
    }
}
