package io.obronor.memory.service;

import io.obronor.memory.index.MemoryIndices;
import io.skylite.ResourceAlreadyExistsException;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.WriteRequest;
import io.skylite.core.action.admin.indices.create.CreateIndexRequest;
import io.skylite.core.action.admin.indices.create.CreateIndexResponse;
import io.skylite.core.action.bulk.BulkRequest;
import io.skylite.core.action.bulk.BulkResponse;
import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.action.support.IndicesOptions;
import io.skylite.core.action.update.UpdateRequest;
import io.skylite.core.client.Client;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.common.concurrent.ThreadContext;
import io.skylite.core.script.Script;
import io.skylite.core.script.ScriptType;
import io.skylite.core.search.SearchHit;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.search.builder.SearchSourceBuilder;
import io.skylite.core.settings.Settings;
import io.skylite.core.xcontent.MediaTypeRegistry;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.opensearch.index.query.QueryBuilders;

/**
 * Storage + aggregation for usage counters in
 * {@code .plugins-memory-usage}. Batched deltas are written through
 * {@link #accumulate}; {@link #read} returns aggregated rows.
 *
 * <p>The {@code node} dimension is recorded on every doc, but the
 * aggregation in {@link #read} sums across nodes.
 */
public final class UsageStore {

    private static final String NODE           = "node";
    private static final String ORG            = "org";
    private static final String MODEL          = "model";
    private static final String PROVIDER       = "provider";
    private static final String EGRESS_KIND    = "egress_kind";
    private static final String DESTINATION    = "destination";
    private static final String LEFT_BOUNDARY  = "egress_left_boundary";
    private static final String CALLS          = "calls";
    private static final String ITEMS          = "items";
    private static final String TOKENS         = "tokens";
    private static final String BYTES          = "bytes";
    private static final String UPDATED_AT     = "updated_at";

    private final Client client;
    private final ClusterService clusterService;
    private final WriteRequest.RefreshPolicy refreshPolicy;

    public UsageStore(Client client, ClusterService clusterService,
                      WriteRequest.RefreshPolicy refreshPolicy) {
        this.client = client;
        this.clusterService = clusterService;
        this.refreshPolicy = refreshPolicy;
    }

    /**
     * Increment counters in batch. Each delta becomes an
     * {@code _update} keyed by {@code (node, key)}: increment if the
     * doc exists, create with these values if not. Wrapped in a
     * single bulk request per call; the index is created first if
     * missing.
     */
    public void accumulate(List<UsageMetrics.Delta> deltas,
                           long nowMillis,
                           ActionListener<Void> listener) {
        if (deltas == null || deltas.isEmpty()) {
            listener.onResponse(null);
            return;
        }
        String node = clusterService.localNode().getId();
        createIfMissing(ActionListener.wrap(ignored -> {
            BulkRequest bulk = new BulkRequest().setRefreshPolicy(refreshPolicy);
            for (UsageMetrics.Delta d : deltas) {
                UsageMetrics.Key k = d.key();
                boolean leftBoundary = k.egressKind() == Egress.Kind.EXTERNAL_CLOUD;
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("calls", d.calls());
                params.put("items", d.items());
                params.put("tokens", d.tokens());
                params.put("bytes", d.bytes());
                params.put("now", nowMillis);
                Map<String, Object> upsertDoc = new LinkedHashMap<>();
                upsertDoc.put(NODE, node);
                upsertDoc.put(ORG, k.org());
                upsertDoc.put(MODEL, k.model());
                upsertDoc.put(PROVIDER, k.provider());
                upsertDoc.put(EGRESS_KIND, k.egressKind().name().toLowerCase(Locale.ROOT));
                upsertDoc.put(DESTINATION, k.destination());
                upsertDoc.put(LEFT_BOUNDARY, leftBoundary);
                upsertDoc.put(CALLS, d.calls());
                upsertDoc.put(ITEMS, d.items());
                upsertDoc.put(TOKENS, d.tokens());
                upsertDoc.put(BYTES, d.bytes());
                upsertDoc.put(UPDATED_AT, nowMillis);
                UpdateRequest req = new UpdateRequest(MemoryIndices.USAGE_INDEX, docId(node, k))
                    .script(new Script(ScriptType.INLINE, "painless",
                        INCREMENT_SCRIPT, params))
                    .upsert(upsertDoc);
                bulk.add(req);
            }
            stashed(() -> client.bulk(bulk, ActionListener.wrap((BulkResponse br) -> {
                if (br.hasFailures()) {
                    listener.onFailure(new IllegalStateException(
                        "usage counter flush had failures: " + br.buildFailureMessage()));
                } else {
                    listener.onResponse(null);
                }
            }, listener::onFailure)));
        }, listener::onFailure));
    }

    /**
     * Aggregation: one row per distinct
     * {@code (org, model, provider, egress_kind, destination)} with
     * summed counters across all nodes. A null or blank {@code org}
     * reads all orgs. At most 10,000 docs are read.
     */
    public void read(String org,
                    ActionListener<List<Row>> listener) {
        if (!clusterService.state().getMetadata().hasIndex(MemoryIndices.USAGE_INDEX)) {
            listener.onResponse(List.of());
            return;
        }
        SearchSourceBuilder ssb = new SearchSourceBuilder().size(10_000);
        if (org != null && !org.isBlank()) {
            ssb.query(QueryBuilders.termQuery(ORG, org));
        } else {
            ssb.query(QueryBuilders.matchAllQuery());
        }
        SearchRequest req = new SearchRequest().indices(MemoryIndices.USAGE_INDEX).source(ssb);
        req.indicesOptions(IndicesOptions.lenientExpandOpen());
        stashed(() -> client.search(req, ActionListener.wrap((SearchResponse resp) -> {
            Map<String, long[]> sums = new LinkedHashMap<>();
            Map<String, Row> keys = new LinkedHashMap<>();
            for (SearchHit hit : resp.getHits().getHits()) {
                Map<String, Object> s = hit.getSourceAsMap();
                if (s == null) continue;
                String k = str(s.get(ORG)) + "\u0000"
                         + str(s.get(MODEL)) + "\u0000"
                         + str(s.get(PROVIDER)) + "\u0000"
                         + str(s.get(EGRESS_KIND)) + "\u0000"
                         + str(s.get(DESTINATION));
                long[] acc = sums.computeIfAbsent(k, kk -> new long[4]);
                acc[0] += asLong(s.get(CALLS));
                acc[1] += asLong(s.get(ITEMS));
                acc[2] += asLong(s.get(TOKENS));
                acc[3] += asLong(s.get(BYTES));
                keys.putIfAbsent(k, new Row(
                    str(s.get(ORG)), str(s.get(MODEL)), str(s.get(PROVIDER)),
                    str(s.get(EGRESS_KIND)), str(s.get(DESTINATION)),
                    Boolean.TRUE.equals(s.get(LEFT_BOUNDARY)),
                    0, 0, 0, 0));
            }
            List<Row> out = new ArrayList<>(keys.size());
            for (var e : keys.entrySet()) {
                long[] acc = sums.get(e.getKey());
                Row base = e.getValue();
                out.add(new Row(base.org(), base.model(), base.provider(),
                    base.egressKind(), base.destination(), base.leftBoundary(),
                    acc[0], acc[1], acc[2], acc[3]));
            }
            listener.onResponse(out);
        }, listener::onFailure)));
    }

    private void createIfMissing(ActionListener<Void> listener) {
        if (clusterService.state().getMetadata().hasIndex(MemoryIndices.USAGE_INDEX)) {
            listener.onResponse(null);
            return;
        }
        CreateIndexRequest req = new CreateIndexRequest(MemoryIndices.USAGE_INDEX)
            .mapping(USAGE_MAPPING, MediaTypeRegistry.JSON)
            .settings(Settings.EMPTY);
        stashed(() -> client.admin().indices().create(req, ActionListener.wrap(
            (CreateIndexResponse r) -> listener.onResponse(null), e -> {
            if (e instanceof ResourceAlreadyExistsException) {
                listener.onResponse(null);
            } else {
                listener.onFailure(e);
            }
        })));
    }

    private static String docId(String node, UsageMetrics.Key k) {
        // Deterministic doc id so repeated flushes for the same node
        // and key update one doc.
        String composite = node + "\u0000" + k.org() + "\u0000"
            + k.model() + "\u0000" + k.provider() + "\u0000"
            + k.egressKind().name() + "\u0000" + k.destination();
        try {
            MessageDigest digest =
                MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(composite.getBytes(
                StandardCharsets.UTF_8));
            return "u-" + HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }

    private static String str(Object o) { return o == null ? "" : o.toString(); }
    private static long asLong(Object o) { return o instanceof Number n ? n.longValue() : 0L; }

    private void stashed(Runnable action) {
        try (ThreadContext.StoredContext ignore = client.threadPool().getThreadContext().stashContext()) {
            action.run();
        }
    }

    /** Single row of aggregated counters. */
    public record Row(
        String org,
        String model,
        String provider,
        String egressKind,
        String destination,
        boolean leftBoundary,
        long calls,
        long items,
        long tokens,
        long bytes
    ) {}

    private static final String INCREMENT_SCRIPT =
        "ctx._source.calls += params.calls; "
      + "ctx._source.items += params.items; "
      + "ctx._source.tokens += params.tokens; "
      + "ctx._source.bytes += params.bytes; "
      + "ctx._source.updated_at = params.now;";

    private static final String USAGE_MAPPING =
        "{\"properties\":{"
      + "\"node\":{\"type\":\"keyword\"},"
      + "\"org\":{\"type\":\"keyword\"},"
      + "\"model\":{\"type\":\"keyword\"},"
      + "\"provider\":{\"type\":\"keyword\"},"
      + "\"egress_kind\":{\"type\":\"keyword\"},"
      + "\"destination\":{\"type\":\"keyword\"},"
      + "\"egress_left_boundary\":{\"type\":\"boolean\"},"
      + "\"calls\":{\"type\":\"long\"},"
      + "\"items\":{\"type\":\"long\"},"
      + "\"tokens\":{\"type\":\"long\"},"
      + "\"bytes\":{\"type\":\"long\"},"
      + "\"updated_at\":{\"type\":\"long\"}"
      + "}}";
}
