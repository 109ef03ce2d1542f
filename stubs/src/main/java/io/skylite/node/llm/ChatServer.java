/*
 * Stand-in for a chat model and an embedding service, for the memory module's http providers: an HTTP server on
 * 127.0.0.1. POST /v1/chat/completions answers the module's distil, curate, learn and rollup prompts in the format
 * its parsers read, computed from the prompt's own text (PromptRules); any other prompt gets 400.
 * POST /v1/embeddings answers hashing vectors of the dimension given as ?dim=N on the URL (default 384).
 */
package io.skylite.node.llm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.skylite.core.embeddings.EmbeddingInput;
import io.skylite.core.embeddings.EmbeddingResult;
import io.skylite.core.embeddings.HashingEmbeddingProvider;
import org.apache.logging.log4j.LogManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The running server; {@link #close()} stops it. */
public final class ChatServer implements AutoCloseable {
    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer server;

    private ChatServer(HttpServer server) {
        this.server = server;
    }

    /** Starts serving on 127.0.0.1:{@code port} (0 = a free port). */
    public static ChatServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/chat/completions", ex -> serve(ex, true));
        server.createContext("/v1/embeddings", ex -> serve(ex, false));
        server.start();
        return new ChatServer(server);
    }

    /** Runs the server on the port given as the first argument (default 9300) until the process stops. */
    public static void main(String[] args) throws Exception {
        for (String level : new String[] {"log4j2.level", "log4j2.simplelogLevel"}) { // with or without log4j-core
            if (System.getProperty(level) == null) {
                System.setProperty(level, "INFO");
            }
        }
        ChatServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 9300);
        Runtime.getRuntime().addShutdownHook(new Thread(s::close));
        LogManager.getLogger(ChatServer.class).info("chat stand-in: chat endpoint {}, embedding endpoint {}",
            s.chatEndpoint(), s.embeddingEndpoint());
        new CountDownLatch(1).await();
    }

    /** The bound port. */
    public int port() {
        return server.getAddress().getPort();
    }

    /** The URL for {@code plugins.memory.llm.endpoint}. */
    public String chatEndpoint() {
        return "http://127.0.0.1:" + port() + "/v1/chat/completions";
    }

    /** The URL for {@code plugins.memory.embedding.endpoint}. */
    public String embeddingEndpoint() {
        return "http://127.0.0.1:" + port() + "/v1/embeddings";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static void serve(HttpExchange ex, boolean chat) throws IOException {
        int status = 200;
        JsonNode out;
        try (ex) {
            try {
                if (!"POST".equals(ex.getRequestMethod())) {
                    throw new IllegalArgumentException("use POST");
                }
                JsonNode body = JSON.readTree(ex.getRequestBody());
                out = chat ? chat(body) : embed(body, ex.getRequestURI().getQuery());
            } catch (IllegalArgumentException | IOException e) {
                // A request this server does not recognise, such as an unknown prompt or a GET,
                // gets 400 with an error message here, where a real chat model would answer any
                // prompt.
                status = 400;
                out = JSON.createObjectNode().set("error",
                    JSON.createObjectNode().put("message", String.valueOf(e.getMessage())));
            } catch (Exception e) {
                LogManager.getLogger(ChatServer.class).warn("chat stand-in failed", e);
                status = 500;
                out = JSON.createObjectNode().set("error", JSON.createObjectNode().put("message", e.toString()));
            }
            byte[] bytes = JSON.writeValueAsBytes(out);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
        }
    }

    private static JsonNode chat(JsonNode body) throws IOException {
        String system = null;
        String user = null;
        for (JsonNode m : body.path("messages")) {
            system = "system".equals(m.path("role").asText()) ? m.path("content").asText() : system;
            user = "user".equals(m.path("role").asText()) ? m.path("content").asText() : user;
        }
        if (system == null || user == null) {
            throw new IllegalArgumentException("expected a system and a user message in [messages]");
        }
        ObjectNode r = JSON.createObjectNode();
        // The reply carries only choices[0].message.content. A real chat-completions response also
        // has fields such as id, model, finish_reason and usage. The request's model and sampling
        // parameters are never read here.
        r.putArray("choices").addObject().putObject("message").put("content", PromptRules.answer(system, user));
        return r;
    }

    private static JsonNode embed(JsonNode body, String query) throws Exception {
        int dim = query != null && query.matches("(.*&)?dim=\\d+(&.*)?")
            ? Integer.parseInt(query.replaceAll("(.*&)?dim=(\\d+).*", "$2")) : 384;
        List<EmbeddingInput> inputs = new ArrayList<>();
        for (JsonNode t : body.path("input").isArray() ? body.path("input") : JSON.createArrayNode().add(body.path("input"))) {
            if (!t.isTextual()) {
                throw new IllegalArgumentException("[input] must be a text or a list of texts");
            }
            inputs.add(EmbeddingInput.text(t.asText()));
        }
        EmbeddingResult result = new HashingEmbeddingProvider(dim).embedInputs(inputs);
        ObjectNode r = JSON.createObjectNode();
        ArrayNode data = r.putArray("data");
        for (float[] vector : result.vectors()) {
            // Each data entry holds only an embedding array, without the index and object fields a
            // real embeddings response carries. The vectors come from word hashing, not from a
            // trained model.
            ArrayNode v = data.addObject().putArray("embedding");
            for (float x : vector) {
                v.add(x);
            }
        }
        r.putObject("usage").put("total_tokens", result.totalTokens());
        return r;
    }
}
