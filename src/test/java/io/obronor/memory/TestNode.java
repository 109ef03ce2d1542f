/*
 * Test harness: starts the stand-in node with the memory module on a free port (as the README's start command
 * does) and calls its REST routes over HTTP, returning the status and the parsed JSON body.
 */
package io.obronor.memory;

import com.fasterxml.jackson.databind.ObjectMapper;
import io.skylite.common.action.ActionListener;
import io.skylite.core.common.concurrent.ThreadContext;
import io.skylite.core.security.auth.VerifiedOrg;
import io.skylite.core.settings.Settings;
import io.skylite.node.Node;
import io.skylite.node.llm.ChatServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** A running node and an HTTP client for its routes. */
public final class TestNode implements AutoCloseable {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /** The node itself, for the components, the client and the tool factories. */
    public final Node node;

    /** The chat-LLM stand-in of {@link #startWithChat}, else null. */
    public ChatServer chat;

    private TestNode(Node node) {
        this.node = node;
    }

    /** Starts a node with the hashing embedder plus {@code keyValues} (key, value, key, value, ...). */
    public static TestNode start(String... keyValues) throws Exception {
        Settings.Builder b = Settings.builder().put("http.port", "0").put("plugins.memory.embedding.provider", "hashing");
        for (int i = 0; i < keyValues.length; i += 2) {
            b.put(keyValues[i], keyValues[i + 1]);
        }
        return new TestNode(Node.start(b.build()));
    }

    /** As {@link #start}, with the chat model pointed at a chat-LLM stand-in on a free port (closed with the node). */
    public static TestNode startWithChat(String... keyValues) throws Exception {
        ChatServer chat = ChatServer.start(0);
        String[] all = Arrays.copyOf(new String[] {"plugins.memory.llm.provider", "http", "plugins.memory.llm.endpoint",
            chat.chatEndpoint(), "plugins.memory.llm.model", "stand-in"}, 6 + keyValues.length);
        System.arraycopy(keyValues, 0, all, 6, keyValues.length);
        try {
            TestNode n = start(all);
            n.chat = chat;
            return n;
        } catch (Exception e) {
            chat.close();
            throw e;
        }
    }

    /** A route's answer: HTTP status and JSON body (a map, a list or a scalar). */
    public record Reply(int status, Object body) {
        /** The body as a JSON object. */
        @SuppressWarnings("unchecked")
        public Map<String, Object> json() {
            return (Map<String, Object>) body;
        }

        /** A value at a dotted path of the JSON body; list items by index. */
        public Object at(String path) {
            Object v = body;
            for (String p : path.split("\\.")) {
                v = v instanceof Map<?, ?> m ? m.get(p) : ((java.util.List<?>) v).get(Integer.parseInt(p));
            }
            return v;
        }
    }

    /** Calls {@code method path} with an optional JSON body (a map or a string) and header pairs. */
    public Reply call(String method, String path, Object body, String... headers) throws Exception {
        String text = body == null ? "" : body instanceof String s ? s : JSON.writeValueAsString(body);
        HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + node.port() + path))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(text))
            .header("Content-Type", "application/json");
        for (int i = 0; i < headers.length; i += 2) {
            rb.header(headers[i], headers[i + 1]);
        }
        HttpResponse<String> r = HTTP.send(rb.build(), HttpResponse.BodyHandlers.ofString());
        return new Reply(r.statusCode(), r.body().isEmpty() ? null : JSON.readValue(r.body(), Object.class));
    }

    public Reply post(String path, Object body) throws Exception {
        return call("POST", path, body);
    }

    public Reply get(String path) throws Exception {
        return call("GET", path, null);
    }

    /** Waits for a listener-style call. */
    public static <T> T await(Consumer<ActionListener<T>> call) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        call.accept(ActionListener.wrap(f::complete, f::completeExceptionally));
        return f.get(10, TimeUnit.SECONDS);
    }

    /** {@link #await} with the call made under a signed-in caller's thread context, as the sign-in stand-in sets it. */
    public <T> T signedIn(String user, String roles, String org, Consumer<ActionListener<T>> call) throws Exception {
        ThreadContext threadContext = node.threadPool().getThreadContext();
        try (ThreadContext.StoredContext ignored = threadContext.stashContext()) {
            threadContext.putTransient(VerifiedOrg.USER_INFO, user + "||" + roles);
            threadContext.putTransient(VerifiedOrg.USER_ATTRIBUTES, Map.of("attr.jwt.org", org));
            return await(call);
        }
    }

    /** The component of {@code type} that the plug-in handed to the node. */
    public <T> T component(Class<T> type) {
        return node.components().stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    @Override
    public void close() {
        node.close();
        if (chat != null) {
            chat.close();
        }
    }
}
