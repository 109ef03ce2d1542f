/*
 * The agent hooks: the working conversation store, the tools through the tool route, MCP registration,
 * ingest capture and system indices.
 */
package io.obronor.memory;

import io.obronor.agent.transport.mcpserver.action.MLMcpToolsRegisterAction;
import io.obronor.agent.transport.mcpserver.action.TransportMcpToolsRegisterAction;
import io.obronor.agent.transport.mcpserver.requests.register.MLMcpToolsRegisterNodesRequest;
import io.obronor.agent.transport.mcpserver.requests.register.McpToolRegisterInput;
import io.obronor.agent.transport.mcpserver.responses.register.MLMcpToolsRegisterNodesResponse;
import io.obronor.memory.tool.MemoryMcpToolRegistrar;
import io.obronor.ml.common.action.memory.conversation.CreateConversationResponse;
import io.obronor.ml.common.action.memory.conversation.CreateInteractionResponse;
import io.obronor.ml.common.engine.memory.ConversationStore;
import io.obronor.plugins.SystemIndexPlugin;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.support.TransportAction;
import io.skylite.core.action.update.UpdateResponse;
import io.skylite.core.cluster.state.ClusterStateChangedEvent;
import io.skylite.core.indices.SystemIndexDescriptor;
import io.skylite.core.ingest.BaseIngestService;
import io.skylite.core.ingest.IngestProcessor;
import io.skylite.core.plugins.IngestPlugin;
import io.skylite.core.tasks.Task;
import io.skylite.ml.common.conversation.Interaction;
import io.skylite.node.llm.ChatServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import static io.obronor.memory.TestNode.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One node is started for the whole class and shared by every test. Each test works under its own
 * user, session or conversation names (t1, t2, t3, t40, t41), so rows written by one test do not
 * show up in another's assertions.
 */
class AgentHooksTest {
    private static TestNode n;
    private static ConversationStore w;

    @BeforeAll
    static void start() throws Exception {
        // The MCP server is enabled at start. mcpRegistration depends on the nine tools having
        // been registered during startup, so that a second registration reports "already exists".
        n = TestNode.start("plugins.ml.mcp_server.enabled", "true");
        // The node's working conversation store, used directly by the turn, newConversation and
        // finals helpers.
        w = n.node.conversationStore();
    }

    @AfterAll
    static void stop() {
        n.close();
    }

    /**
     * Writes one interaction with a fixed template "tmpl", origin "assistant" and info {a=b}, and
     * returns its id. A null parent and trace make a final turn; a parent id with a trace number
     * makes a trace step under that turn.
     */
    private static String turn(String cid, String input, String response, String parent, Integer trace) throws Exception {
        CreateInteractionResponse r = await(l -> w.createInteraction(cid, input, "tmpl", response, "assistant",
            Map.of("a", "b"), parent, trace, l));
        return r.interactionId();
    }

    private static String newConversation() throws Exception {
        CreateConversationResponse r = await(l -> w.createConversation("n", "app", l));
        return r.conversationId();
    }

    /**
     * Returns at most the last `last` final turns of the conversation. readAgentTurns shows they
     * come oldest first and that trace steps are left out.
     */
    private static List<Interaction> finals(String cid, int last) throws Exception {
        return await(l -> w.getFinalInteractions(cid, last, l));
    }

    /**
     * Posts to the tool-execute route with the arguments wrapped under "parameters". The raw reply
     * is returned, so tests can check both the status and the result path.
     */
    private static TestNode.Reply tool(String name, Map<String, Object> params) throws Exception {
        return n.post("/_plugins/_ml/tools/_execute/" + name, Map.of("parameters", params));
    }

    /** Agent turns are written, updated, and deleted together with their traces. */
    @Test
    void writeAgentTurns() throws Exception {
        String cid = newConversation();
        String t1 = turn(cid, "q1", "a1", null, null);
        turn(cid, "tool in", "tool out", t1, 1);
        turn(cid, "q2", "a2", null, null);
        // t1 is a final turn with a trace under it. Only its response is replaced, which the next
        // check reads back in place of "a1".
        await((ActionListener<UpdateResponse> l) -> w.updateInteraction(t1, Map.of("response", "a1 fixed"), l));
        // Two finals come back (a1 fixed, a2); the trace step "tool out" is not among them.
        assertEquals(List.of("a1 fixed", "a2"), finals(cid, 10).stream().map(Interaction::response).toList());
        // Deleting t1 also removes its trace. The third assertion confirms this by asking for t1's
        // traces and getting an empty list.
        assertEquals(true, await((ActionListener<Boolean> l) -> w.deleteInteractionAndTrace(t1, l)));
        assertEquals(List.of("a2"), finals(cid, 10).stream().map(Interaction::response).toList());
        assertEquals(List.of(), await((ActionListener<List<Interaction>> l) -> w.getTraces(t1, l)));
    }

    /** Final turns come back chronological, the last N only, with their fields; traces by parent. */
    @Test
    void readAgentTurns() throws Exception {
        String cid = newConversation();
        String t1 = turn(cid, "q1", "a1", null, null);
        turn(cid, "tool in", "tool out", t1, 1);
        // The short pause gives q2 a later timestamp than q1, so that finals(cid, 1) picks a2
        // every time.
        Thread.sleep(5);
        turn(cid, "q2", "a2", null, null);
        // With last = 1 only the newest final turn is kept: a2, not a1.
        assertEquals(List.of("a2"), finals(cid, 1).stream().map(Interaction::response).toList());
        Interaction first = finals(cid, 10).get(0);
        assertEquals(List.of("q1", "tmpl", "assistant", Map.of("a", "b"), cid),
            List.of(first.input(), first.promptTemplate(), first.origin(), first.additionalInfo(), first.conversationId()));
        List<Interaction> traces = await(l -> w.getTraces(t1, l));
        // The trace keeps both its response and the trace number 1 it was written with.
        assertEquals(List.of("tool out", 1), List.of(traces.get(0).response(), traces.get(0).traceNum()));
    }

    /** The nine tools come through the extension and each runs through the node's tool route. */
    @Test
    void toolsRunThroughTheRoute() throws Exception {
        // Nine tool factories are expected, and the name loop in mcpRegistration goes over exactly
        // these.
        assertEquals(9, n.node.toolFactories().size());
        for (String s : List.of("I like green tea", "My cat is named Tom", "I work at Acme")) {
            // Each remember returns the new memory id. The assertion only fixes its "m-" prefix.
            assertTrue(((String) tool("memory_remember", Map.of("user", "t1", "content", s)).at("result")).startsWith("m-"));
        }
        assertEquals("I like green tea", tool("memory_recall", Map.of("user", "t1", "query", "green tea")).at("result.hits.0.memory"));
        // The call order matters. The first drift check sets the session goal; the second judges
        // an off-topic response against that goal and must report "drift".
        tool("memory_drift_check", Map.of("session", "t1", "goal", "plan a trip to Rome"));
        assertEquals("drift", tool("memory_drift_check", Map.of("session", "t1", "response", "Here is a recipe for chocolate cake")).at("result.verdict"));
        // older_than_days 0 makes every t1 memory eligible, so all three memories written above
        // are rolled up and 3 are reported deleted.
        assertEquals(3, tool("memory_rollup", Map.of("user", "t1", "older_than_days", "0")).at("result.deleted"));
        // memory_curate takes either a "facts" list or an "ops" list. Both forms are checked
        // through the first applied change's "after" text.
        assertEquals("I live in Oslo", tool("memory_curate", Map.of("user", "t2",
            "facts", "[{\"text\":\"I live in Oslo\",\"kind\":\"fact\"}]")).at("result.applied.0.after"));
        assertEquals("User drinks tea", tool("memory_curate", Map.of("user", "t2",
            "ops", "[{\"op\":\"add\",\"text\":\"User drinks tea\",\"kind\":\"fact\"}]")).at("result.applied.0.after"));
        String docs = "[{\"facts\":[{\"text\":\"Alice works at Acme\",\"kind\":\"work\"}]}]";
        // A document carrying pre-extracted facts yields one learned fact under job-1. Status and
        // cancel of that finished job both report "done".
        assertEquals(1, tool("memory_learn", Map.of("user", "t3", "job_id", "job-1", "documents", docs)).at("result.totals.learned"));
        assertEquals("done", tool("memory_learn_status", Map.of("user", "t3", "job_id", "job-1")).at("result.status"));
        assertEquals("done", tool("memory_learn_cancel", Map.of("user", "t3", "job_id", "job-1")).at("result.status"));
        // forget returns its count as a string, hence the parse. A count above zero means t2's
        // curated memories were removed, and the recall that follows comes back empty.
        assertTrue(Long.parseLong((String) tool("memory_forget", Map.of("user", "t2")).at("result")) > 0);
        assertEquals(List.of(), tool("memory_recall", Map.of("user", "t2", "query", "Oslo")).at("result.hits"));
        // A recall without a query is rejected with 400 instead of running.
        assertEquals(400, tool("memory_recall", Map.of("user", "t1")).status());
    }

    /** The nine tools are registered once at start; a later "already exists" is taken as done. */
    @Test
    void mcpRegistration() throws Exception {
        // Each tool's name is taken by creating it from its factory with empty parameters.
        List<String> names = n.node.toolFactories().stream().map(f -> f.create(Map.of()).getName()).toList();
        for (String name : names) {
            CompletableFuture<Object> f = new CompletableFuture<>();
            // Success and failure both complete the same future, so the "already exists" text is
            // found whether it arrives in a response or in an exception.
            n.node.client().execute(MLMcpToolsRegisterAction.INSTANCE, new MLMcpToolsRegisterNodesRequest(new String[] {"node-1"},
                List.of(new McpToolRegisterInput(name, "t", "d", null, null, null, null))), ActionListener.wrap(f::complete, f::complete));
            assertTrue(String.valueOf(f.get()).contains("already exists"), name);
        }
        List<List<String>> sent = new ArrayList<>();
        TransportMcpToolsRegisterAction registry = new TransportMcpToolsRegisterAction();
        // The register action is replaced by a wrapper that records the tool names of each request
        // before it hands the request to a fresh registry.
        n.node.client().registerAction(MLMcpToolsRegisterAction.INSTANCE,
            new TransportAction<MLMcpToolsRegisterNodesRequest, MLMcpToolsRegisterNodesResponse>(MLMcpToolsRegisterAction.NAME) {
                @Override
                protected void doExecute(Task t, MLMcpToolsRegisterNodesRequest r, ActionListener<MLMcpToolsRegisterNodesResponse> l) {
                    sent.add(r.getMcpTools().stream().map(McpToolRegisterInput::name).toList());
                    registry.execute(t, r, l);
                }
            });
        // Setting the flag to the value it already has triggers no registration, so nothing is
        // recorded.
        n.node.updateClusterSettings(Map.of("plugins.ml.mcp_server.enabled", "true"), Map.of());
        assertEquals(List.of(), sent);
        ClusterStateChangedEvent event = new ClusterStateChangedEvent(n.node.clusterService().state());
        // Two fresh registrars each see the same event twice. The result, two identical name
        // lists, shows that each registrar sends all nine tools in one request, once, and ignores
        // the repeated event.
        for (int i = 0; i < 2; i++) {
            MemoryMcpToolRegistrar r = new MemoryMcpToolRegistrar(n.node.client(), n.node.clusterService(),
                n.node.clusterService().getClusterSettings());
            r.clusterChanged(event);
            r.clusterChanged(event);
        }
        assertEquals(List.of(names, names), sent);
    }

    /** getProcessors registers no processor, and learn reads base64 content through the captured ingest service. */
    @Test
    void ingestCapture() throws Exception {
        // getProcessors returns an empty map, so no ingest processor is added.
        assertEquals(Map.of(), ((IngestPlugin) n.node.plugin()).getProcessors(new IngestProcessor.Parameters(new BaseIngestService())));
        // Port 0 lets the chat server pick a free port. Its endpoint is then fed into the memory
        // LLM settings.
        try (ChatServer chat = ChatServer.start(0)) {
            Map<String, String> llm = new HashMap<>(Map.of("plugins.memory.llm.provider", "http",
                "plugins.memory.llm.endpoint", chat.chatEndpoint(), "plugins.memory.llm.model", "m"));
            n.node.updateClusterSettings(llm, Map.of());
            String b64 = Base64.getEncoder().encodeToString("I moved to Oslo in 2020.".getBytes());
            TestNode.Reply r = tool("memory_learn", Map.of("user", "t40",
                "documents", "[{\"content_base64\":\"" + b64 + "\",\"mime_type\":\"text/plain\"}]"));
            // The LLM settings are reset to null before the assertion, so a failing check does not
            // leave the chat provider set for later tests. The reply is already held in r.
            llm.replaceAll((k, v) -> null);
            n.node.updateClusterSettings(llm, Map.of());
            assertEquals("The user moved to Oslo in 2020.", r.at("result.changes.0.text"), String.valueOf(r.body()));
        }
    }

    /** One system index descriptor covers every index the module created. */
    @Test
    void systemIndices() throws Exception {
        // Exactly one descriptor is expected, and its pattern is the memory prefix.
        List<SystemIndexDescriptor> d = List.copyOf(((SystemIndexPlugin) n.node.plugin()).getSystemIndexDescriptors(n.node.settings()));
        assertEquals(List.of(".plugins-memory-*"), d.stream().map(SystemIndexDescriptor::indexPattern).toList());
        tool("memory_remember", Map.of("user", "t41", "content", "x"));
        // The check runs over every index in the node's metadata, not only the module's, after a
        // remember has made sure at least one memory index exists.
        for (String index : n.node.engine().state().metadata().getIndices().keySet()) {
            assertTrue(index.startsWith(".plugins-memory-"), index);
        }
    }
}
