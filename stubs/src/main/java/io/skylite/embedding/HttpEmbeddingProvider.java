/*
 * Stand-in for the host's http embedding provider: a real HTTP call with the JDK client.
 * Request:  POST <endpoint>  {"model": m (omitted when blank), "input": [text, ...]}
 *           with "Authorization: Bearer <apiKey>" when a key is set.
 * Response: {"data": [{"embedding": [f, ...]}, ...], "usage": {"total_tokens": n}}, one entry per input, in order.
 * Failures: HTTP 429 (Retry-After seconds as the hint) and 5xx / I/O errors are retryable; anything else is not.
 */
package io.skylite.embedding;

import io.skylite.core.embeddings.EmbeddingException;
import io.skylite.core.embeddings.EmbeddingInput;
import io.skylite.core.embeddings.EmbeddingProvider;
import io.skylite.core.embeddings.EmbeddingResult;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Embeds texts through an HTTP embeddings endpoint; text only, thread-safe. */
public final class HttpEmbeddingProvider implements EmbeddingProvider {
    static final ObjectMapper JSON = new ObjectMapper();
    /** One JDK client for all http providers: it holds no per-provider state, so nothing needs closing. */
    static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private static final Duration TIMEOUT = Duration.ofSeconds(60);

    private final URI endpoint;
    private final String model;
    private final int dim;
    private final String apiKey;

    /** {@code model} and {@code apiKey} may be null; {@code timeout} is not read (its caller passes null): 60 s per call. */
    public HttpEmbeddingProvider(String endpoint, String model, int dim, String apiKey, Duration timeout) {
        this.endpoint = endpointUri(endpoint, "embedding");
        if (dim < 1) {
            throw new IllegalArgumentException("http embedding dimension must be >= 1, got " + dim);
        }
        this.model = model == null || model.isBlank() ? null : model;
        this.dim = dim;
        this.apiKey = apiKey == null || apiKey.isBlank() ? null : apiKey;
    }

    @Override
    public String name() {
        return "http";
    }

    @Override
    public String modelId() {
        return model;
    }

    @Override
    public int dimension() {
        return dim;
    }

    @Override
    public boolean supportsImages() {
        return false;
    }

    @Override
    public EmbeddingResult embedInputs(List<EmbeddingInput> inputs) throws EmbeddingException {
        if (inputs.isEmpty()) {
            return new EmbeddingResult(List.of(), 0);
        }
        ObjectNode body = JSON.createObjectNode();
        if (model != null) {
            body.put("model", model);
        }
        ArrayNode texts = body.putArray("input");
        for (EmbeddingInput in : inputs) {
            if (in.hasImage()) {
                throw new EmbeddingException("http embedding provider does not embed images");
            }
            texts.add(in.getText() == null ? "" : in.getText());
        }
        HttpResponse<String> response;
        try {
            response = CLIENT.send(request(endpoint, apiKey, TIMEOUT, body), HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new EmbeddingException("http embedding call to " + endpoint + " failed: " + e, e, true, -1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new EmbeddingException("http embedding call to " + endpoint + " was interrupted", e);
        }
        int status = response.statusCode();
        if (status / 100 != 2) {
            long retryAfter = status == 429 ? retryAfterMillis(response) : -1;
            throw new EmbeddingException("http embedding call to " + endpoint + " failed: HTTP " + status + " "
                + snippet(response.body()), null, status == 429 || status >= 500, retryAfter);
        }
        JsonNode data;
        JsonNode root;
        try {
            root = JSON.readTree(response.body());
            data = root.path("data");
        } catch (IOException e) {
            throw new EmbeddingException("http embedding response is not JSON: " + snippet(response.body()), e);
        }
        if (data.isArray() == false || data.size() != inputs.size()) {
            throw new EmbeddingException("http embedding response must hold data[] with " + inputs.size()
                + " entries: " + snippet(response.body()));
        }
        List<float[]> vectors = new ArrayList<>(inputs.size());
        for (JsonNode item : data) {
            JsonNode values = item.path("embedding");
            if (values.isArray() == false || values.size() != dim) {
                throw new EmbeddingException("http embedding service returned a vector of " + values.size()
                    + " dimensions; expected " + dim);
            }
            float[] v = new float[dim];
            for (int i = 0; i < dim; i++) {
                v[i] = (float) values.get(i).asDouble();
            }
            vectors.add(v);
        }
        return new EmbeddingResult(vectors, root.path("usage").path("total_tokens").asLong(0));
    }

    /** The endpoint as an http(s) URI; blank or malformed is an IllegalArgumentException. */
    static URI endpointUri(String endpoint, String what) {
        if (endpoint == null || endpoint.isBlank()) {
            throw new IllegalArgumentException("http " + what + " provider requires an endpoint; it is not set");
        }
        URI uri = URI.create(endpoint.trim());
        if ("http".equalsIgnoreCase(uri.getScheme()) == false && "https".equalsIgnoreCase(uri.getScheme()) == false) {
            throw new IllegalArgumentException("http " + what + " endpoint must be an http(s) URL, was [" + endpoint + "]");
        }
        return uri;
    }

    /** A JSON POST to {@code endpoint}, with a bearer key when one is set. */
    static HttpRequest request(URI endpoint, String apiKey, Duration timeout, JsonNode body) {
        HttpRequest.Builder b = HttpRequest.newBuilder(endpoint)
            .timeout(timeout)
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        if (apiKey != null) {
            b.header("Authorization", "Bearer " + apiKey);
        }
        return b.build();
    }

    /** The start of a response body, for error messages. */
    static String snippet(String body) {
        return body == null ? "" : body.length() > 300 ? body.substring(0, 300) + "..." : body;
    }

    private static long retryAfterMillis(HttpResponse<?> response) {
        try {
            return response.headers().firstValue("Retry-After").map(s -> Long.parseLong(s.trim()) * 1000).orElse(-1L);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
