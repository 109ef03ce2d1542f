/* Stand-in for the host engine's HTTP layer: serves REST handlers' routes on 127.0.0.1 with the JDK's HTTP server. */
package io.skylite.node;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.skylite.core.client.node.NodeClient;
import io.skylite.core.common.concurrent.ThreadContext;
import io.skylite.core.rest.RestChannel;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.core.rest.RestStatus;
import io.skylite.core.security.auth.VerifiedOrg;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Matches each request to the first route that fits (method and path template with {@code {param}} segments), builds the
 * {@link RestRequest} (path and query parameters, body), sets the caller from the sign-in headers and runs the handler.
 * A handler may answer later from another thread; a request no route matches gets 404.
 */
final class RestServer {
    private static final Logger logger = LogManager.getLogger(RestServer.class);

    private record Route(RestRequest.Method method, String[] segments, RestHandler handler) {
        /** The path parameters when {@code path} matches, else null. */
        Map<String, String> match(String[] path) {
            if (path.length != segments.length) return null;
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < path.length; i++) {
                String seg = segments[i];
                if (seg.startsWith("{") && seg.endsWith("}")) {
                    params.put(seg.substring(1, seg.length() - 1), decode(path[i]));
                } else if (!seg.equals(path[i])) {
                    return null;
                }
            }
            return params;
        }
    }

    private final List<Route> routes = new ArrayList<>();
    private final NodeClient client;
    private final ThreadContext threadContext;
    private final HttpServer server;
    private final ExecutorService executor;

    RestServer(int port, NodeClient client, ThreadContext threadContext) throws IOException {
        this.client = client;
        this.threadContext = threadContext;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "skylite[http]");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Serves every route of {@code handler}. */
    void register(RestHandler handler) {
        for (RestHandler.Route r : handler.routes()) {
            routes.add(new Route(r.method(), split(r.path()), handler));
        }
    }

    void start() {
        server.start();
    }

    int port() {
        return server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) {
        Channel channel = new Channel(exchange);
        try {
            RestRequest.Method method;
            try {
                method = RestRequest.Method.valueOf(exchange.getRequestMethod().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                method = null;
            }
            String path = exchange.getRequestURI().getRawPath();
            String[] segments = split(path);
            Route route = null;
            Map<String, String> pathParams = null;
            for (Route r : routes) {
                pathParams = r.method() == method ? r.match(segments) : null;
                if (pathParams != null) {
                    route = r;
                    break;
                }
            }
            // A request whose path matches a route under a different method also ends up here and
            // gets 404. OpenSearch's REST layer answers that case with 405 and lists the allowed
            // methods.
            if (route == null) {
                channel.sendResponse(RestStatus.NOT_FOUND, "{\"error\":{\"type\":\"no_handler_found\",\"reason\":\"no handler found for uri ["
                    + path.replace("\"", "") + "] and method [" + exchange.getRequestMethod() + "]\"},\"status\":404}");
                return;
            }
            Map<String, String> params = new LinkedHashMap<>(query(exchange.getRequestURI().getRawQuery()));
            params.putAll(pathParams);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            RestRequest request = new RestRequest(method, decode(path), params, body);
            try (ThreadContext.StoredContext ignored = threadContext.stashContext()) {
                signIn(exchange.getRequestHeaders());
                route.handler().handleRequest(request, channel, client);
            }
        } catch (Exception e) {
            channel.sendFailure(e);
        }
    }

    /**
     * The sign-in stand-in: with an {@code X-User} header, the caller (name, {@code X-Backend-Roles}, {@code X-Roles})
     * and its {@code X-Attr-<name>} attributes go into the thread context; without it the caller is anonymous.
     */
    private void signIn(Headers headers) {
        String user = headers.getFirst("X-User");
        if (user == null || user.isBlank()) return;
        String backendRoles = headers.getFirst("X-Backend-Roles");
        String roles = headers.getFirst("X-Roles");
        threadContext.putTransient(VerifiedOrg.USER_INFO, user.trim() + "|" + list(backendRoles) + "|" + list(roles));
        Map<String, String> attributes = new HashMap<>();
        for (Map.Entry<String, List<String>> h : headers.entrySet()) {
            String name = h.getKey().toLowerCase(Locale.ROOT);
            if (name.startsWith("x-attr-") && !h.getValue().isEmpty()) {
                attributes.put(name.substring("x-attr-".length()), h.getValue().get(0));
            }
        }
        threadContext.putTransient(VerifiedOrg.USER_ATTRIBUTES, attributes);
    }

    private static String list(String header) {
        if (header == null) return "";
        List<String> out = new ArrayList<>();
        for (String s : header.split(",")) {
            if (!s.isBlank()) out.add(s.trim());
        }
        return String.join(",", out);
    }

    private static String[] split(String path) {
        return Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> out = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) return out;
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            out.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    /** Decodes a path ({@code +} stays a plus). */
    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** Answers one exchange, once. */
    private static final class Channel implements RestChannel {
        private final HttpExchange exchange;
        private final AtomicBoolean sent = new AtomicBoolean();

        Channel(HttpExchange exchange) {
            this.exchange = exchange;
        }

        @Override
        public void sendResponse(RestStatus status, String json) {
            if (!sent.compareAndSet(false, true)) {
                logger.warn("a second response to [{}] was dropped", exchange.getRequestURI());
                return;
            }
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = exchange.getResponseBody()) {
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                exchange.sendResponseHeaders(status.getStatus(), bytes.length);
                out.write(bytes);
            } catch (IOException e) {
                logger.debug("failed to send the response to [{}]", exchange.getRequestURI(), e);
            } finally {
                exchange.close();
            }
        }
    }
}
