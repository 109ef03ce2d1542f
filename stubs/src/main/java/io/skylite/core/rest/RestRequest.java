/* Stand-in for the host engine's RestRequest: an HTTP request with its path and query parameters and body. */
package io.skylite.core.rest;

import io.skylite.core.xcontent.XContentParser;

import java.io.IOException;
import java.util.Map;

/** One HTTP request as a handler sees it. */
public class RestRequest {

    /** HTTP methods. */
    public enum Method { GET, POST, PUT, DELETE }

    /** A request body. */
    public record Content(String text) {
        public String utf8ToString() {
            return text;
        }
    }

    private final Method method;
    private final String path;
    private final Map<String, String> params;
    private final String body;

    /** A request on the raw {@code path}; {@code params} hold the path and query parameters; {@code body} may be null. */
    public RestRequest(Method method, String path, Map<String, String> params, String body) {
        this.method = method;
        this.path = path;
        this.params = Map.copyOf(params);
        this.body = body == null ? "" : body;
    }

    public Method method() {
        return method;
    }

    /** The raw path, without the query string. */
    public String path() {
        return path;
    }

    /** A path or query parameter, or null. */
    public String param(String key) {
        return params.get(key);
    }

    /** A parameter as an int; a non-number is an {@link IllegalArgumentException}. */
    public int paramAsInt(String key, int defaultValue) {
        String v = params.get(key);
        if (v == null) return defaultValue;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Failed to parse int parameter [" + key + "] with value [" + v + "]", e);
        }
    }

    public boolean hasContent() {
        return !body.isEmpty();
    }

    public Content content() {
        return new Content(body);
    }

    /** A JSON parser over the body. */
    public XContentParser contentParser() throws IOException {
        if (body.isEmpty()) throw new IllegalArgumentException("request body is required");
        return new XContentParser(body);
    }
}
