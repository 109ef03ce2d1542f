package io.obronor.memory.service;

import io.obronor.memory.index.MemoryIndices;
import io.obronor.memory.index.MemoryLayout;
import io.obronor.memory.security.MemoryTenancy;
import io.skylite.ResourceAlreadyExistsException;
import io.skylite.SkyliteExceptionsHelper;
import io.skylite.SkyliteStatusException;
import io.skylite.Version;
import io.skylite.common.action.ActionListener;
import io.skylite.common.unit.TimeValue;
import io.skylite.core.action.DocWriteRequest;
import io.skylite.core.action.DocWriteResponse;
import io.skylite.core.action.GroupedActionListener;
import io.skylite.core.action.WriteRequest;
import io.skylite.core.action.admin.cluster.health.ClusterHealthRequest;
import io.skylite.core.action.admin.indices.alias.Alias;
import io.skylite.core.action.admin.indices.alias.IndicesAliasesRequest;
import io.skylite.core.action.admin.indices.create.CreateIndexRequest;
import io.skylite.core.action.admin.indices.delete.DeleteIndexRequest;
import io.skylite.core.action.admin.indices.refresh.RefreshRequest;
import io.skylite.core.action.admin.indices.stats.IndexStats;
import io.skylite.core.action.admin.indices.stats.IndicesStatsRequest;
import io.skylite.core.action.bulk.BulkItemResponse;
import io.skylite.core.action.bulk.BulkRequest;
import io.skylite.core.action.delete.DeleteRequest;
import io.skylite.core.action.get.GetRequest;
import io.skylite.core.action.get.GetResponse;
import io.skylite.core.action.index.IndexRequest;
import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.action.support.IndicesOptions;
import io.skylite.core.action.update.UpdateRequest;
import io.skylite.core.action.update.UpdateResponse;
import io.skylite.core.client.Client;
import io.skylite.core.cluster.metadata.IndexAbstraction;
import io.skylite.core.cluster.metadata.IndexMetadata;
import io.skylite.core.cluster.routing.IndexRoutingTable;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.cluster.state.ClusterState;
import io.skylite.core.common.concurrent.ThreadContext;
import io.skylite.core.embeddings.EmbeddingException;
import io.skylite.core.index.IndexNotFoundException;
import io.skylite.core.index.query.BoolQueryBuilder;
import io.skylite.core.rest.RestStatus;
import io.skylite.core.search.SearchHit;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.search.builder.SearchSourceBuilder;
import io.skylite.core.search.sort.SortOrder;
import io.skylite.core.settings.Settings;
import io.skylite.core.xcontent.MediaTypeRegistry;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.memory.model.AuditRecord;
import io.skylite.memory.model.ConversationMetaView;
import io.skylite.memory.model.FactType;
import io.skylite.memory.model.MemoryRecord;
import io.skylite.memory.model.MemoryScope;
import io.skylite.memory.model.MessageRecord;
import io.skylite.memory.model.WorkingRecord;
import io.skylite.memory.transport.IndexUsage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.function.Supplier;

import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.query.WrapperQueryBuilder;
import org.opensearch.index.reindex.BulkByScrollResponse;
import org.opensearch.index.reindex.DeleteByQueryAction;
import org.opensearch.index.reindex.DeleteByQueryRequest;

/**
 * The only code in the system that touches the index layout. Owns physical
 * identity (the routed, alias-resolved shapes) and cluster interaction; hands
 * callers logical concepts ({@code MemoryRecord}, {@code MemoryScope},
 * {@code ConversationMetaView}) and a neutral recall result
 * ({@code ScoredMemory}).
 */
public final class MemoryStore {

    /**
     * Default write/refresh path, used when no operator override is set.
     *
     * <ul>
     *   <li>{@link #INTERACTIVE} — refresh before acknowledging.</li>
     *   <li>{@link #DEFERRED} — {@code refresh=false}, real-time GET only.</li>
     *   <li>{@link #BULK} — {@code wait_until}: visible once the next refresh
     *       includes it.</li>
     *   <li>{@link #BACKGROUND} — {@code refresh=false} for work nothing reads
     *       back synchronously.</li>
     * </ul>
     */
    public enum WritePath {
        INTERACTIVE(WriteRequest.RefreshPolicy.IMMEDIATE),
        DEFERRED(WriteRequest.RefreshPolicy.NONE),
        BULK(WriteRequest.RefreshPolicy.WAIT_UNTIL),
        BACKGROUND(WriteRequest.RefreshPolicy.NONE);

        private final WriteRequest.RefreshPolicy auto;

        WritePath(WriteRequest.RefreshPolicy auto) {
            this.auto = auto;
        }

        /** The path's default refresh policy, used when no cluster override is set. */
        public WriteRequest.RefreshPolicy autoPolicy() {
            return auto;
        }
    }

    /**
     * The operator reset value for {@code plugins.memory.write.refresh}: every
     * write keeps its {@link WritePath} default. Not a real {@link WriteRequest.RefreshPolicy}.
     */
    public static final String REFRESH_AUTO = "auto";

    /** How long an audit read waits for an index whose primaries are not yet active. */
    static final TimeValue AUDIT_READY_TIMEOUT = TimeValue.timeValueSeconds(30);

    /**
     * Parse a {@code plugins.memory.write.refresh} value into a policy override.
     * {@code auto} is the reset value and yields {@code null} (each path's own
     * default); every value of the real {@link WriteRequest.RefreshPolicy}
     * resolves as itself. Anything else is rejected.
     */
    public static WriteRequest.RefreshPolicy parseRefreshOverride(String value) {
        if (REFRESH_AUTO.equals(value)) {
            return null;
        }
        for (WriteRequest.RefreshPolicy p : WriteRequest.RefreshPolicy.values()) {
            if (p.getValue().equals(value)) {
                return p;
            }
        }
        throw new IllegalArgumentException("[plugins.memory.write.refresh] must be one of [" + REFRESH_AUTO
            + ", true, wait_for, false], got [" + value + "]");
    }

    private final Client client;
    private final ClusterService clusterService;
    private final Supplier<WriteRequest.RefreshPolicy> refreshPolicy;
    /**
     * The encoding newly provisioned long-term indices are mapped for. Only
     * affects indices created after a change; existing indices keep the
     * encoding baked into their mapping.
     */
    private volatile MemoryIndices.VectorEncoding vectorEncoding = MemoryIndices.DEFAULT_VECTOR_ENCODING;
    /**
     * The kNN rescore oversample applied to binary-quantized long-term
     * indices. Ignored for other encodings.
     */
    private volatile float rescoreOversample = DEFAULT_RESCORE_OVERSAMPLE;

    /** Default kNN rescore oversample for binary-quantized indices. */
    public static final float DEFAULT_RESCORE_OVERSAMPLE = 10f;

    /** No pacing: every relayout embed proceeds immediately. */
    public static final RelayoutPacer UNPACED = () -> 0L;

    /** Mapping of the relayout state index. */
    private static final String RELAYOUT_MAPPING = "{\"dynamic\": false, \"properties\": {\"org\": {\"type\": \"keyword\"}}}";

    /**
     * @param refreshPolicy fixed refresh policy override for every write
     */
    public MemoryStore(Client client, ClusterService clusterService, WriteRequest.RefreshPolicy refreshPolicy) {
        this(client, clusterService, () -> refreshPolicy);
    }

    /**
     * @param refreshPolicy the operator override read per write: a real
     *     {@link WriteRequest.RefreshPolicy} wins for every path, {@code null}
     *     (the reset value) leaves each {@link WritePath} on its default
     */
    public MemoryStore(Client client, ClusterService clusterService,
                       Supplier<WriteRequest.RefreshPolicy> refreshPolicy) {
        this.client = client;
        this.clusterService = clusterService;
        this.refreshPolicy = refreshPolicy;
    }

    /** The effective refresh policy for a write on {@code path}, per the operator override. */
    public WriteRequest.RefreshPolicy refreshFor(WritePath path) {
        WriteRequest.RefreshPolicy override = refreshPolicy.get();
        return override != null ? override : path.autoPolicy();
    }

    /**
     * Whether a delete on {@code path} refreshes its target indices. With no
     * operator override, interactive and bulk paths refresh; an override
     * applies to every path, and only {@code NONE} turns refresh off.
     */
    private boolean refreshDeletes(WritePath path) {
        WriteRequest.RefreshPolicy override = refreshPolicy.get();
        if (override != null) {
            return override != WriteRequest.RefreshPolicy.NONE;
        }
        return path == WritePath.INTERACTIVE || path == WritePath.BULK;
    }

    /**
     * Refresh the named indices when no operator override is set, so deferred
     * writes become visible to an independent reader. With an override (or no
     * indices) this is a no-op.
     */
    public void refreshDeferred(String[] indices, ActionListener<Void> listener) {
        if (refreshPolicy.get() != null || indices.length == 0) {
            // The operator chose the freshness model (or there is nothing to
            // refresh): honour it rather than second-guessing the write path.
            listener.onResponse(null);
            return;
        }
        RefreshRequest req = new RefreshRequest(indices);
        req.indicesOptions(IndicesOptions.lenientExpandOpenHidden());
        stashed(() -> client.admin().indices().refresh(req,
            ActionListener.wrap(refreshed -> listener.onResponse(null), listener::onFailure)));
    }

    /** Refresh an org's long-term indices (see {@link #refreshDeferred}). */
    public void refreshOrgLongTerm(String org, ActionListener<Void> listener) {
        refreshDeferred(orgLongTermIndices(org), listener);
    }

    /** Refresh the org's working-memory index (see {@link #refreshDeferred}). */
    public void refreshWorking(String org, ActionListener<Void> listener) {
        refreshDeferred(new String[] {MemoryIndices.workingIndex(org)}, listener);
    }

    /** Refresh the tenant audit index (see {@link #refreshDeferred}). */
    public void refreshAudit(String org, ActionListener<Void> listener) {
        refreshDeferred(new String[] {MemoryIndices.auditIndex(org)}, listener);
    }

    /**
     * Run a deletion, first refreshing {@code indices} when interactive deletes
     * refresh — so a delete never runs against a reader that is missing recent
     * writes. An operator {@code NONE} override skips the refresh.
     */
    private void refreshBeforeDelete(String[] indices, Runnable delete, ActionListener<?> listener) {
        if (!refreshDeletes(WritePath.INTERACTIVE)) {
            delete.run();
            return;
        }
        RefreshRequest req = new RefreshRequest(indices);
        req.indicesOptions(IndicesOptions.lenientExpandOpenHidden());
        stashed(() -> client.admin().indices().refresh(req,
            ActionListener.wrap(refreshed -> delete.run(), listener::onFailure)));
    }

    /**
     * Set the encoding newly provisioned long-term indices are mapped for.
     * Existing indices are unaffected — their encoding is baked into their
     * mapping; move an org over with relayout to change it.
     */
    public void setVectorEncoding(MemoryIndices.VectorEncoding encoding) {
        this.vectorEncoding = Objects.requireNonNull(encoding, "encoding");
    }

    /** The currently applied long-term vector encoding. */
    public MemoryIndices.VectorEncoding vectorEncoding() {
        return vectorEncoding;
    }

    /**
     * Set the kNN rescore oversample for binary-quantized indices. Applied per
     * search, so a change takes effect on the next recall without touching any
     * index.
     */
    public void setRescoreOversample(float oversample) {
        if (!(oversample >= 1f)) {
            throw new IllegalArgumentException(
                "rescore oversample must be at least 1, was " + oversample);
        }
        this.rescoreOversample = oversample;
    }

    /** The currently applied rescore oversample. */
    public float rescoreOversample() {
        return rescoreOversample;
    }

    /**
     * The encoding actually baked into newly provisioned long-term indices. A
     * graph encoding is used as configured; an encoding without a graph falls
     * back to {@code float} while any node predates
     * {@link MemoryLayout#FLAT_MIN_VERSION}.
     */
    public MemoryIndices.VectorEncoding effectiveVectorEncoding() {
        MemoryIndices.VectorEncoding configured = vectorEncoding;
        if (configured.hasGraph()) {
            return configured;
        }
        Version<?> oldest = clusterService.state().nodes().getMinNodeVersion();
        return oldest != null && oldest.compareTo(MemoryLayout.FLAT_MIN_VERSION) >= 0
            ? configured
            : MemoryIndices.VectorEncoding.FLOAT;
    }

    /** The long-term mapping for the effective encoding. */
    private String longTermMapping(int dimension, boolean routed) {
        return MemoryIndices.longTermMapping(dimension, routed, effectiveVectorEncoding());
    }

    /** The org of a scope: its tenant, or {@code default} when absent or blank. */
    public static String orgOf(MemoryScope scope) {
        return scope != null && scope.tenant() != null && !scope.tenant().isBlank()
            ? scope.tenant()
            : MemoryTenancy.DEFAULT_ORG;
    }

    // ── index provisioning ───────────────────────────────────────────────

    /**
     * Create the three first-class indices if absent: the org's working index,
     * the org's anchors index, and the long-term index named by
     * {@code longTermIndex} — either the org's alias or a concrete org+model
     * generation. Idempotent on {@code resource_already_exists}.
     */
    public void ensureIndices(String org, String longTermIndex, String model, int dimension, ActionListener<Void> listener) {
        GroupedActionListener<Void> group = new GroupedActionListener<>(
            ActionListener.wrap(ignored -> listener.onResponse(null), listener::onFailure), 3);
        createIfMissing(MemoryIndices.workingIndex(org), MemoryIndices.workingMapping(), Settings.EMPTY, group);
        createIfMissing(MemoryIndices.anchorsIndexFor(org), MemoryIndices.anchorsMapping(), Settings.EMPTY, group);
        ensureLongTerm(org, longTermIndex, model, dimension, group);
    }

    /** Create the org's working index if absent. */
    public void ensureWorking(String org, ActionListener<Void> listener) {
        createIfMissing(MemoryIndices.workingIndex(org), MemoryIndices.workingMapping(), Settings.EMPTY, listener);
    }

    /**
     * Idempotent provisioning of the long-term index. A concrete org+model name
     * is ensured directly; anything else goes through the org's alias.
     */
    private void ensureLongTerm(String org, String longTermIndex, String model, int dimension,
                                ActionListener<Void> listener) {
        if (longTermIndex != null && !longTermIndex.equals(MemoryIndices.longTermAlias(org))) {
            ensureConcreteLongTerm(org, model, dimension, listener);
        } else {
            ensureOrgLongTerm(org, model, dimension, listener);
        }
    }

    /** Provision the concrete long-term index for an org+model generation if it does not exist. */
    public void ensureConcreteLongTerm(String org, String model, int dimension, ActionListener<Void> listener) {
        String concrete = MemoryIndices.longTermConcrete(org, model);
        ClusterState state = clusterService.state();
        if (state.getMetadata().hasIndex(concrete)) {
            listener.onResponse(null);
            return;
        }
        boolean routed = routedLayout();
        Settings knn = longTermSettings(org);
        CreateIndexRequest req = new CreateIndexRequest(concrete)
            .mapping(longTermMapping(dimension, routed), MediaTypeRegistry.JSON)
            .settings(knn);
        stashed(() -> client.admin().indices().create(req,
            ActionListener.wrap(created -> listener.onResponse(null),
                e -> {
                    if (e instanceof ResourceAlreadyExistsException) {
                        listener.onResponse(null);
                    } else {
                        listener.onFailure(e);
                    }
                })));
    }

    /**
     * Provision the org's long-term index behind its alias unless the alias
     * (or a same-named index) already exists.
     */
    public void ensureOrgLongTerm(String org, String model, int dimension, ActionListener<Void> listener) {
        String alias = MemoryIndices.longTermAlias(org);
        ClusterState state = clusterService.state();
        // The alias OR a same-named concrete index means long-term memory is
        // provisioned.
        if (state.getMetadata().hasAlias(alias) || state.getMetadata().hasIndex(alias)) {
            listener.onResponse(null);
            return;
        }
        provisionOrgLongTerm(org, model, dimension, listener);
    }

    /**
     * Create the org's concrete long-term index with the org alias on it,
     * unless the alias or the concrete index already exists.
     */
    public void provisionOrgLongTerm(String org, String model, int dimension, ActionListener<Void> listener) {
        String alias = MemoryIndices.longTermAlias(org);
        String concrete = MemoryIndices.longTermConcrete(org, model);
        ClusterState state = clusterService.state();
        if (state.getMetadata().hasAlias(alias) || state.getMetadata().hasIndex(concrete)) {
            listener.onResponse(null);
            return;
        }
        boolean routed = routedLayout();
        Settings knn = longTermSettings(org);
        CreateIndexRequest req = new CreateIndexRequest(concrete)
            .mapping(longTermMapping(dimension, routed), MediaTypeRegistry.JSON)
            .settings(knn)
            .alias(new Alias(alias));
        stashed(() -> client.admin().indices().create(req,
            ActionListener.wrap(created -> listener.onResponse(null),
                e -> {
                    if (e instanceof ResourceAlreadyExistsException) {
                        listener.onResponse(null);
                    } else {
                        listener.onFailure(e);
                    }
                })));
    }

    /**
     * Provision the org's configured-model concrete long-term index and move the
     * org's long-term alias to it in one atomic alias-actions batch. A no-op when
     * the alias already fronts exactly that index.
     */
    public void reprovisionOrgLongTerm(String org, String model, int dimension, ActionListener<Void> listener) {
        String alias = MemoryIndices.longTermAlias(org);
        String concrete = MemoryIndices.longTermConcrete(org, model);
        ClusterState state = clusterService.state();
        IndexAbstraction aliasAbstraction = state.getMetadata().getIndicesLookup().get(alias);
        List<String> currentlyUnderAlias = new ArrayList<>();
        boolean aliasFrontsTarget = false;
        if (aliasAbstraction != null) {
            for (IndexMetadata im : aliasAbstraction.getIndices()) {
                String name = im.getIndex().getName();
                currentlyUnderAlias.add(name);
                if (name.equals(concrete)) {
                    aliasFrontsTarget = true;
                }
            }
        }
        if (aliasFrontsTarget && currentlyUnderAlias.size() == 1) {
            listener.onResponse(null);
            return;
        }
        // The configured-model index must exist (creation is idempotent on
        // resource_already_exists) before the alias points at it.
        ActionListener<Void> afterCreate = ActionListener.wrap(
            created -> repointAlias(alias, concrete, currentlyUnderAlias, listener),
            listener::onFailure);
        if (state.getMetadata().hasIndex(concrete)) {
            afterCreate.onResponse(null);
            return;
        }
        boolean routed = routedLayout();
        Settings knn = longTermSettings(org);
        CreateIndexRequest req = new CreateIndexRequest(concrete)
            .mapping(longTermMapping(dimension, routed), MediaTypeRegistry.JSON)
            .settings(knn);
        stashed(() -> client.admin().indices().create(req,
            ActionListener.wrap(created -> afterCreate.onResponse(null),
                e -> {
                    if (e instanceof ResourceAlreadyExistsException) {
                        afterCreate.onResponse(null);
                    } else {
                        listener.onFailure(e);
                    }
                })));
    }

    /** Move the org's long-term alias to {@code concrete} in one atomic alias-actions batch. */
    private void repointAlias(String alias, String concrete, List<String> currentlyUnderAlias,
                              ActionListener<Void> listener) {
        IndicesAliasesRequest req = new IndicesAliasesRequest();
        req.addAliasAction(IndicesAliasesRequest.AliasActions.add().index(concrete).alias(alias));
        for (String old : currentlyUnderAlias) {
            if (!old.equals(concrete)) {
                req.addAliasAction(IndicesAliasesRequest.AliasActions.remove().index(old).alias(alias));
            }
        }
        stashed(() -> client.admin().indices().aliases(req,
            ActionListener.wrap(acked -> listener.onResponse(null), listener::onFailure)));
    }

    private void createIfMissing(String index, String mappingJson, Settings settings, ActionListener<Void> listener) {
        ClusterState state = clusterService.state();
        if (state.getMetadata().hasIndex(index)) {
            listener.onResponse(null);
            return;
        }
        CreateIndexRequest req = new CreateIndexRequest(index)
            .mapping(mappingJson, MediaTypeRegistry.JSON)
            .settings(settings);
        stashed(() -> client.admin().indices().create(req,
            ActionListener.wrap(created -> listener.onResponse(null),
                e -> {
                    if (e instanceof ResourceAlreadyExistsException) {
                        listener.onResponse(null);
                    } else {
                        listener.onFailure(e);
                    }
                })));
    }

    // ── working memory (append-only turns) ───────────────────────────────

    /** Append a turn on the {@link WritePath#INTERACTIVE} path, under the record's own id. */
    public void indexWorking(WorkingRecord record, ActionListener<String> listener) {
        indexWorking(record, WritePath.INTERACTIVE, listener);
    }

    /** Append a turn under an explicit {@link WritePath}. */
    public void indexWorking(WorkingRecord record, WritePath path, ActionListener<String> listener) {
        indexDoc(MemoryIndices.workingIndex(orgOf(record.scope())), record.id(),
            toSource(record), path, listener);
    }

    // ── audit (turn log) ─────────────────────────────────────────────────

    /** Create the tenant-level audit index if absent. */
    public void ensureAudit(String org, ActionListener<Void> listener) {
        createIfMissing(MemoryIndices.auditIndex(org), MemoryIndices.auditMapping(), Settings.EMPTY, listener);
    }

    /**
     * Audit write on {@link WritePath#BACKGROUND}, ensuring only its own
     * tenant's index first. Carries no caller-assigned id, so the index
     * generates one.
     */
    public void indexAudit(AuditRecord record, ActionListener<String> listener) {
        String org = orgOf(record.scope());
        ensureAudit(org, ActionListener.wrap(
            ignored -> indexDoc(MemoryIndices.auditIndex(org), null, toSource(record), WritePath.BACKGROUND, listener),
            listener::onFailure));
    }

    /**
     * List a tenant's audit records by scope, paged, newest first (by
     * {@code timestamp}). Lenient-open: an org with no audit index reads as
     * empty.
     */
    public void listAudit(MemoryScope scope, int from, int size, ActionListener<List<AuditRecord>> listener) {
        BoolQueryBuilder query = QueryBuilders.boolQuery();
        addScopeFilter(query, scope);
        query.must(QueryBuilders.matchAllQuery());
        SearchSourceBuilder ssb = new SearchSourceBuilder()
            .query(query)
            .from(Math.max(0, from))
            .size(size)
            .sort("timestamp", SortOrder.DESC);
        searchAudit(orgOf(scope), ssb, listener);
    }

    // Readable when the index has no routing entry (absent) or all of its
    // primaries are active.
    static boolean auditIndexReadable(ClusterState state, String index) {
        IndexRoutingTable routing = state.routingTable().index(index);
        return routing == null || routing.allPrimaryShardsActive();
    }

    private void searchAudit(String org, SearchSourceBuilder ssb, ActionListener<List<AuditRecord>> listener) {
        String index = MemoryIndices.auditIndex(org);
        if (auditIndexReadable(clusterService.state(), index)) {
            runAuditSearch(index, ssb, listener);
            return;
        }
        // Wait for the index's primaries once, then run the real search. A
        // timeout or a failed wait falls through to the same request.
        ClusterHealthRequest health = new ClusterHealthRequest(new String[] {index})
            .waitForYellowStatus()
            .timeout(AUDIT_READY_TIMEOUT);
        stashed(() -> client.admin().cluster().health(
            health,
            ActionListener.wrap(
                ready -> runAuditSearch(index, ssb, listener),
                e -> runAuditSearch(index, ssb, listener))));
    }

    private void runAuditSearch(String index, SearchSourceBuilder ssb, ActionListener<List<AuditRecord>> listener) {
        SearchRequest req = new SearchRequest()
            .indices(index)
            .source(ssb)
            .indicesOptions(IndicesOptions.lenientExpandOpen());
        stashed(() -> client.search(req, ActionListener.wrap(resp -> {
            List<AuditRecord> out = new ArrayList<>();
            for (var hit : resp.getHits().getHits()) {
                Map<String, Object> src = hit.getSourceAsMap();
                if (src != null) {
                    out.add(AuditRecord.fromSource(hit.getId(), src));
                }
            }
            listener.onResponse(out);
        }, listener::onFailure)));
    }

    /**
     * Purge audit records older than {@code cutoffMillis} (epoch) across every
     * tenant's audit index (one delete-by-query over the wildcard).
     */
    public void purgeAuditOlderThan(long cutoffMillis, ActionListener<Long> listener) {
        DeleteByQueryRequest req = new DeleteByQueryRequest(new String[] {MemoryIndices.auditIndexPattern()})
            .setQuery(QueryBuilders.rangeQuery("timestamp").lt(cutoffMillis));
        req.setIndicesOptions(IndicesOptions.lenientExpandOpen());
        // A just-swept record must not stay visible to a fresh search; an
        // operator NONE override stays honoured.
        req.setRefresh(refreshDeletes(WritePath.BULK));
        stashed(() -> client.execute(DeleteByQueryAction.INSTANCE, req,
            ActionListener.wrap(result -> listener.onResponse(result.getDeleted()), listener::onFailure)));
    }

    // ── retention sweeps ─────────────────────────────────────────────────

    /**
     * Delete working turns created before {@code cutoffMillis} across every
     * tenant, up to {@code maxDocs} per call. A turn created after the cutoff
     * is never at risk.
     */
    public void purgeWorkingOlderThan(long cutoffMillis, int maxDocs, ActionListener<Long> listener) {
        purgeWorkingOlderThan(new String[] {".plugins-memory-working-*"}, cutoffMillis, maxDocs, listener);
    }

    /**
     * Delete working turns created before {@code cutoffMillis} under the given
     * working-index {@code targets}, up to {@code maxDocs} per call.
     */
    public void purgeWorkingOlderThan(String[] targets, long cutoffMillis, int maxDocs, ActionListener<Long> listener) {
        boundedDelete(targets, workingRetentionQuery(cutoffMillis), maxDocs, listener);
    }

    /**
     * Evict long-term facts not used since {@code cutoffMillis} across every
     * org's long-term indices, up to {@code maxDocs} per call. A pinned fact is
     * never evicted.
     */
    public void evictLongTermUnusedSince(long cutoffMillis, int maxDocs, ActionListener<Long> listener) {
        boundedDelete(new String[] {".plugins-memory-longterm-*"}, longTermRetentionQuery(cutoffMillis), maxDocs, listener);
    }

    /** The retention match for working turns: created before the cutoff. */
    static BoolQueryBuilder workingRetentionQuery(long cutoffMillis) {
        return QueryBuilders.boolQuery().filter(QueryBuilders.rangeQuery("created_time").lt(cutoffMillis));
    }

    /** The eviction match for long-term facts: unused since the cutoff and not pinned. */
    static BoolQueryBuilder longTermRetentionQuery(long cutoffMillis) {
        // A missing pinned field matches the must_not (pinned:true excludes only
        // docs that actually carry it), so un-pinned facts stay evictable.
        return QueryBuilders.boolQuery()
            .filter(QueryBuilders.rangeQuery("last_used_time").lt(cutoffMillis))
            .mustNot(QueryBuilders.termQuery("pinned", true));
    }

    /**
     * Bounded wildcard delete-by-query — the shared shape behind the retention
     * sweeps ({@code setMaxDocs} caps the work per invocation). Lenient, so a
     * deployment with no matching indices yet is a no-op, and version conflicts
     * with concurrent writes are counted rather than aborting the sweep.
     */
    private void boundedDelete(String[] targets, BoolQueryBuilder query, int maxDocs, ActionListener<Long> listener) {
        DeleteByQueryRequest req = new DeleteByQueryRequest(targets).setQuery(query);
        req.setIndicesOptions(IndicesOptions.lenientExpandOpenHidden());
        req.setMaxDocs(maxDocs);
        req.setAbortOnVersionConflict(false);
        req.setRefresh(refreshDeletes(WritePath.BULK));
        stashed(() -> client.execute(DeleteByQueryAction.INSTANCE, req,
            ActionListener.wrap(result -> listener.onResponse(result.getDeleted()), listener::onFailure)));
    }

    /**
     * List an org's working turns by scope, paged (oldest first). Traces are
     * included.
     */
    public void listWorking(MemoryScope scope, int from, int size, ActionListener<List<WorkingRecord>> listener) {
        BoolQueryBuilder query = QueryBuilders.boolQuery();
        addScopeFilter(query, scope);
        query.must(QueryBuilders.matchAllQuery());
        SearchSourceBuilder ssb = new SearchSourceBuilder()
            .query(query)
            .from(Math.max(0, from))
            .size(size)
            .sort("created_time");
        searchWorking(orgOf(scope), ssb, listener);
    }

    /**
     * The most recent working turns of a scope, in chronological order. Traces
     * are excluded at query time (no {@code trace_number}).
     */
    public void listFinalTurns(MemoryScope scope, int size, ActionListener<List<WorkingRecord>> listener) {
        BoolQueryBuilder query = QueryBuilders.boolQuery();
        addScopeFilter(query, scope);
        query.mustNot(QueryBuilders.existsQuery("trace_number"));
        SearchSourceBuilder ssb = new SearchSourceBuilder()
            .query(query)
            .size(size)
            .sort("created_time", SortOrder.DESC);
        searchWorking(orgOf(scope), ssb, ActionListener.wrap(newestFirst -> {
            List<WorkingRecord> chronological = new ArrayList<>(newestFirst);
            Collections.reverse(chronological);
            listener.onResponse(chronological);
        }, listener::onFailure));
    }

    /** Trace turns of one working turn, joined by {@code parent_id}, in trace order. */
    public void listTracesByParent(MemoryScope scope, String parentId, int size,
                                   ActionListener<List<WorkingRecord>> listener) {
        BoolQueryBuilder query = QueryBuilders.boolQuery();
        addScopeFilter(query, scope);
        query.filter(QueryBuilders.termQuery("parent_id", parentId));
        SearchSourceBuilder ssb = new SearchSourceBuilder()
            .query(query)
            .size(size)
            .sort("trace_number");
        searchWorking(orgOf(scope), ssb, listener);
    }

    /** Edit a working turn in place (partial-document update by id) under the caller's scope. */
    public void updateWorking(MemoryScope scope, String id, Map<String, Object> doc, ActionListener<UpdateResponse> listener) {
        updateInScope(MemoryIndices.workingIndex(orgOf(scope)), scope, id, doc,
            refreshFor(WritePath.INTERACTIVE), listener);
    }

    /**
     * Partial-document update by id, applied only when the document lies under
     * {@code scope}; otherwise the listener fails with {@code NOT_FOUND}.
     */
    private void updateInScope(String index, MemoryScope scope, String id, Map<String, Object> doc,
                               WriteRequest.RefreshPolicy refresh, ActionListener<UpdateResponse> listener) {
        SearchSourceBuilder lookup = new SearchSourceBuilder()
            .query(idsInScopeQuery(scope, List.of(id)))
            .size(1)
            .fetchSource(false);
        SearchRequest lookupReq = new SearchRequest().indices(index).source(lookup);
        lookupReq.indicesOptions(IndicesOptions.lenientExpandOpen());
        stashed(() -> client.search(lookupReq, ActionListener.wrap(resp -> {
            if (resp.getHits().getHits().length == 0) {
                listener.onFailure(new SkyliteStatusException(
                    "document [" + id + "] not found in [" + index + "]", RestStatus.NOT_FOUND));
                return;
            }
            UpdateRequest req = new UpdateRequest(index, id)
                .doc(doc)
                .setRefreshPolicy(refresh);
            stashed(() -> client.update(req, listener));
        }, listener::onFailure)));
    }

    /** Delete one working turn plus its traces from the org's working index. Returns true once the delete completes. */
    public void deleteWorkingTurn(MemoryScope scope, String id, ActionListener<Boolean> listener) {
        // The turn itself OR any of its traces, one query: traces carry the
        // turn id as parent, so one delete-by-query takes the branch down.
        BoolQueryBuilder query = QueryBuilders.boolQuery().minimumShouldMatch(1);
        addScopeFilter(query, scope);
        query.should(QueryBuilders.idsQuery().addIds(id));
        query.should(QueryBuilders.termQuery("parent_id", id));
        DeleteByQueryRequest req = new DeleteByQueryRequest(new String[] {MemoryIndices.workingIndex(orgOf(scope))})
            .setQuery(query)
            .setRefresh(refreshDeletes(WritePath.INTERACTIVE));
        refreshBeforeDelete(new String[] {MemoryIndices.workingIndex(orgOf(scope))}, () -> stashed(() ->
            client.execute(DeleteByQueryAction.INSTANCE, req,
                ActionListener.wrap(deleted -> listener.onResponse(true), listener::onFailure))), listener);
    }

    private void searchWorking(String org, SearchSourceBuilder ssb, ActionListener<List<WorkingRecord>> listener) {
        SearchRequest req = new SearchRequest()
            .indices(MemoryIndices.workingIndex(org))
            .source(ssb)
            .indicesOptions(IndicesOptions.lenientExpandOpen());
        stashed(() -> client.search(req, ActionListener.wrap(resp -> {
            List<WorkingRecord> out = new ArrayList<>();
            for (var hit : resp.getHits().getHits()) {
                Map<String, Object> src = hit.getSourceAsMap();
                if (src != null) {
                    out.add(WorkingRecord.fromSource(hit.getId(), src));
                }
            }
            listener.onResponse(out);
        }, listener::onFailure)));
    }

    // ── long-term (semantic) ─────────────────────────────────────────────

    /**
     * Write a fact to a long-term index. The name is resolved through
     * {@link #currentGeneration} and the write is routed when the target uses
     * the routed layout.
     */
    public void indexLongTerm(String longTermIndex, MemoryRecord record, ActionListener<String> listener) {
        indexLongTerm(longTermIndex, record, WritePath.INTERACTIVE, listener);
    }

    /** Write a fact to a long-term index under an explicit {@link WritePath}. */
    public void indexLongTerm(String longTermIndex, MemoryRecord record, WritePath path,
                              ActionListener<String> listener) {
        String target = currentGeneration(longTermIndex);
        IndexRequest req = new IndexRequest(target)
            .id(record.id())
            .source(toSource(record))
            .routing(writeRouting(target, record.scope()))
            .setRefreshPolicy(refreshFor(path));
        stashed(() -> client.index(req, ActionListener.wrap(
            indexed -> listener.onResponse(indexed.getId()), listener::onFailure)));
    }

    // ── narrow single-doc access ─────────────────────────────────────────

    /**
     * Index a single document verbatim on the {@link WritePath#DEFERRED} path
     * and return its id (generated when {@code id} is null).
     */
    public void putDoc(String index, String id, XContentBuilder source, ActionListener<String> listener) {
        indexDoc(index, id, source, WritePath.DEFERRED, listener);
    }

    private void indexDoc(String index, String id, XContentBuilder source,
                          WritePath path, ActionListener<String> listener) {
        IndexRequest req = new IndexRequest(index)
            .source(source)
            .setRefreshPolicy(refreshFor(path));
        if (id != null) {
            req.id(id);
        }
        stashed(() -> client.index(req, ActionListener.wrap(
            indexed -> listener.onResponse(indexed.getId()), listener::onFailure)));
    }

    /** Get one doc by id, unscoped. Scope enforcement is the caller's job. */
    public void getDoc(String index, String id, ActionListener<GetResponse> listener) {
        stashed(() -> client.get(new GetRequest(index, id), listener));
    }

    // ── logical conversations ────────────────────────────────────────────

    /** Create the org's conversations index if absent. */
    public void ensureConversations(String org, ActionListener<Void> listener) {
        createIfMissing(MemoryIndices.conversationsIndex(org), MemoryIndices.conversationsMapping(), Settings.EMPTY, listener);
    }

    /** Create the org's messages index if absent. */
    public void ensureMessages(String org, ActionListener<Void> listener) {
        createIfMissing(MemoryIndices.messagesIndex(org), MemoryIndices.messagesMapping(), Settings.EMPTY, listener);
    }

    /**
     * Create a conversation meta row keyed by its scope's session, on the
     * {@link WritePath#INTERACTIVE} path.
     */
    public void indexConversation(ConversationMetaView view, ActionListener<String> listener) {
        indexConversation(view, WritePath.INTERACTIVE, listener);
    }

    /** Create a conversation meta row under an explicit {@link WritePath}. */
    public void indexConversation(ConversationMetaView view, WritePath path, ActionListener<String> listener) {
        String org = orgOf(view.scope());
        String conversationId = view.scope().session();
        ensureConversations(org, ActionListener.wrap(ignored -> indexDoc(
            MemoryIndices.conversationsIndex(org), conversationId, toSource(view), path, listener),
            listener::onFailure));
    }

    /**
     * Fetch one conversation meta row by id from the org's conversations index,
     * under the caller's scope. Returns {@code null} inside the listener if
     * absent or outside the scope.
     */
    public void getConversation(MemoryScope scope, String conversationId, ActionListener<ConversationMetaView> listener) {
        BoolQueryBuilder query = QueryBuilders.boolQuery();
        addScopeFilter(query, scope);
        query.filter(QueryBuilders.idsQuery().addIds(conversationId));
        SearchSourceBuilder ssb = new SearchSourceBuilder().query(query).size(1);
        SearchRequest req = new SearchRequest()
            .indices(MemoryIndices.conversationsIndex(orgOf(scope)))
            .source(ssb)
            .indicesOptions(IndicesOptions.lenientExpandOpen());
        stashed(() -> client.search(req, ActionListener.wrap(resp -> {
            SearchHit[] hits = resp.getHits().getHits();
            if (hits.length > 0 && hits[0].getSourceAsMap() != null) {
                listener.onResponse(ConversationMetaView.fromSource(hits[0].getId(), hits[0].getSourceAsMap()));
            } else {
                listener.onResponse(null);
            }
        }, listener::onFailure)));
    }

    /**
     * List conversations under {@code scope}, paged ({@code from}/{@code size},
     * one clamped page per call), most recently updated first.
     */
    public void listConversations(MemoryScope scope, int from, int size,
                                  ActionListener<List<ConversationMetaView>> listener) {
        BoolQueryBuilder query = QueryBuilders.boolQuery();
        addScopeFilter(query, scope);
        query.must(QueryBuilders.matchAllQuery());
        SearchSourceBuilder ssb = new SearchSourceBuilder()
            .query(query)
            .from(Math.max(0, from))
            .size(clampSize(size))
            .sort("updated_time", SortOrder.DESC);
        SearchRequest req = new SearchRequest()
            .indices(MemoryIndices.conversationsIndex(orgOf(scope)))
            .source(ssb)
            .indicesOptions(IndicesOptions.lenientExpandOpen());
        stashed(() -> client.search(req, ActionListener.wrap(resp -> {
            List<ConversationMetaView> out = new ArrayList<>();
            for (var hit : resp.getHits().getHits()) {
                Map<String, Object> src = hit.getSourceAsMap();
                if (src != null) {
                    out.add(ConversationMetaView.fromSource(hit.getId(), src));
                }
            }
            listener.onResponse(out);
        }, listener::onFailure)));
    }

    /**
     * Patch a conversation meta row by id (partial-document update) on the
     * {@link WritePath#INTERACTIVE} path, under the caller's scope.
     */
    public void updateConversation(MemoryScope scope, String conversationId, Map<String, Object> doc,
                                   ActionListener<UpdateResponse> listener) {
        updateConversation(scope, conversationId, doc, WritePath.INTERACTIVE, listener);
    }

    /** Patch a conversation meta row under the caller's scope and an explicit {@link WritePath}. */
    public void updateConversation(MemoryScope scope, String conversationId, Map<String, Object> doc,
                                   WritePath path, ActionListener<UpdateResponse> listener) {
        updateInScope(MemoryIndices.conversationsIndex(orgOf(scope)), scope, conversationId, doc,
            refreshFor(path), listener);
    }

    /**
     * Delete a session: the conversation meta row AND every message row
     * stamped with its session_id, as two delete-by-query legs under the
     * caller's scope. {@code listener} gets {@code true} once both legs
     * complete without failures or version conflicts.
     */
    public void deleteConversation(MemoryScope scope, String conversationId, ActionListener<Boolean> listener) {
        String org = orgOf(scope);
        // Reports once both legs complete; any partial failure or version
        // conflict fails the delete.
        GroupedActionListener<BulkByScrollResponse> group = new GroupedActionListener<>(
            ActionListener.wrap(responses -> {
                for (BulkByScrollResponse r : responses) {
                    if (!r.getBulkFailures().isEmpty()
                        || !r.getSearchFailures().isEmpty()
                        || r.getVersionConflicts() > 0) {
                        listener.onFailure(new SkyliteStatusException(
                            "conversation delete did not fully complete "
                                + "(partial failure or version conflict)",
                            RestStatus.INTERNAL_SERVER_ERROR));
                        return;
                    }
                }
                listener.onResponse(true);
            }, listener::onFailure), 2);
        // Meta leg: the row under the caller's scope only.
        BoolQueryBuilder metaQuery = QueryBuilders.boolQuery();
        addScopeFilter(metaQuery, scope);
        metaQuery.filter(QueryBuilders.idsQuery().addIds(conversationId));
        DeleteByQueryRequest metaReq = new DeleteByQueryRequest(
            new String[] {MemoryIndices.conversationsIndex(org)})
            .setQuery(metaQuery)
            .setRefresh(refreshDeletes(WritePath.INTERACTIVE));
        metaReq.setIndicesOptions(IndicesOptions.lenientExpandOpen());
        // Message leg: rows of this session under the caller's scope.
        BoolQueryBuilder msgQuery = QueryBuilders.boolQuery();
        addScopeFilter(msgQuery, scope);
        msgQuery.filter(QueryBuilders.termQuery("session_id", conversationId));
        DeleteByQueryRequest msgReq = new DeleteByQueryRequest(
            new String[] {MemoryIndices.messagesIndex(org)})
            .setQuery(msgQuery)
            .setRefresh(refreshDeletes(WritePath.INTERACTIVE));
        msgReq.setIndicesOptions(IndicesOptions.lenientExpandOpen());
        refreshBeforeDelete(
            new String[] {MemoryIndices.conversationsIndex(org), MemoryIndices.messagesIndex(org)},
            () -> stashed(() -> {
                client.execute(DeleteByQueryAction.INSTANCE, metaReq, group);
                client.execute(DeleteByQueryAction.INSTANCE, msgReq, group);
            }), listener);
    }

    /** Edit a message row in place (partial-document update by id) under the caller's scope. */
    public void updateMessage(MemoryScope scope, String messageId, Map<String, Object> doc,
                              ActionListener<UpdateResponse> listener) {
        updateInScope(MemoryIndices.messagesIndex(orgOf(scope)), scope, messageId, doc,
            refreshFor(WritePath.INTERACTIVE), listener);
    }

    /** Write a message row to the org's messages index on the {@link WritePath#INTERACTIVE} path. */
    public void indexMessage(MessageRecord record, ActionListener<String> listener) {
        indexMessage(record, WritePath.INTERACTIVE, listener);
    }

    /** Write a message row under an explicit {@link WritePath}, creating the messages index if absent. */
    public void indexMessage(MessageRecord record, WritePath path, ActionListener<String> listener) {
        String org = orgOf(record.scope());
        ensureMessages(org, ActionListener.wrap(
            ignored -> indexDoc(MemoryIndices.messagesIndex(org), record.id(), toSource(record), path, listener),
            listener::onFailure));
    }

    /** List an org's messages (traces excluded) by scope, paged, oldest first. */
    public void listMessages(MemoryScope scope, int from, int size, ActionListener<List<MessageRecord>> listener) {
        BoolQueryBuilder query = QueryBuilders.boolQuery();
        addScopeFilter(query, scope);
        query.mustNot(QueryBuilders.existsQuery("trace_number"));
        SearchSourceBuilder ssb = new SearchSourceBuilder()
            .query(query)
            .from(Math.max(0, from))
            .size(clampSize(size))
            .sort("created_time");
        searchMessages(orgOf(scope), ssb, listener);
    }

    /**
     * Fetch one message row by id from the org's messages index, under the
     * caller's scope. Returns {@code null} inside the listener if absent.
     */
    public void getMessage(MemoryScope scope, String messageId, ActionListener<MessageRecord> listener) {
        BoolQueryBuilder query = QueryBuilders.boolQuery();
        addScopeFilter(query, scope);
        query.filter(QueryBuilders.idsQuery().addIds(messageId));
        SearchSourceBuilder ssb = new SearchSourceBuilder().query(query).size(1);
        SearchRequest req = new SearchRequest()
            .indices(MemoryIndices.messagesIndex(orgOf(scope)))
            .source(ssb)
            .indicesOptions(IndicesOptions.lenientExpandOpen());
        stashed(() -> client.search(req, ActionListener.wrap(resp -> {
            SearchHit[] hits = resp.getHits().getHits();
            if (hits.length > 0 && hits[0].getSourceAsMap() != null) {
                listener.onResponse(MessageRecord.fromSource(hits[0].getId(), hits[0].getSourceAsMap()));
            } else {
                listener.onResponse(null);
            }
        }, listener::onFailure)));
    }

    /** Trace messages of one interaction, in trace order, under the caller's scope. */
    public void listMessageTraces(MemoryScope scope, String parentInteractionId, int size,
                                  ActionListener<List<MessageRecord>> listener) {
        BoolQueryBuilder query = QueryBuilders.boolQuery();
        addScopeFilter(query, scope);
        query.filter(QueryBuilders.termQuery("parent_interaction_id", parentInteractionId));
        SearchSourceBuilder ssb = new SearchSourceBuilder()
            .query(query)
            .size(clampSize(size))
            .sort("trace_number");
        searchMessages(orgOf(scope), ssb, listener);
    }

    /** The page size applied when a browse request sets no (or a non-positive) size. */
    public static final int DEFAULT_PAGE_SIZE = 10;

    /** Maximum page size on the browse surfaces. */
    public static final int MAX_PAGE_SIZE = 1000;

    /** Upper bound on the hits one by-id lookup may return, summed over the indices searched. */
    static final int MAX_ID_LOOKUP_WINDOW = 10_000;

    /** Clamp a requested page size into {@code [1, MAX_PAGE_SIZE]}, defaulting {@code <= 0}. */
    static int clampSize(int size) {
        if (size <= 0) {
            return DEFAULT_PAGE_SIZE;
        }
        return Math.min(size, MAX_PAGE_SIZE);
    }

    /** Run a caller-supplied conversation search scoped to the caller's subtree, most recently updated first. */
    public void searchConversations(MemoryScope scope, SearchSourceBuilder in,
                                    ActionListener<List<ConversationMetaView>> listener) {
        BoolQueryBuilder query = QueryBuilders.boolQuery();
        addScopeFilter(query, scope);
        query.must(in != null && in.query() != null ? in.query() : QueryBuilders.matchAllQuery());
        SearchSourceBuilder ssb = new SearchSourceBuilder()
            .query(query)
            .from(in == null ? 0 : Math.max(0, in.from()))
            .size(clampSize(in == null ? DEFAULT_PAGE_SIZE : in.size()))
            .sort("updated_time", SortOrder.DESC);
        SearchRequest req = new SearchRequest()
            .indices(MemoryIndices.conversationsIndex(orgOf(scope)))
            .source(ssb)
            .indicesOptions(IndicesOptions.lenientExpandOpen());
        stashed(() -> client.search(req, ActionListener.wrap(resp -> {
            List<ConversationMetaView> out = new ArrayList<>();
            for (var hit : resp.getHits().getHits()) {
                Map<String, Object> src = hit.getSourceAsMap();
                if (src != null) {
                    out.add(ConversationMetaView.fromSource(hit.getId(), src));
                }
            }
            listener.onResponse(out);
        }, listener::onFailure)));
    }

    /** As {@link #searchConversations}, but hands back the raw search response. */
    public void searchConversationsResponse(MemoryScope scope, SearchSourceBuilder in,
                                            ActionListener<SearchResponse> listener) {
        BoolQueryBuilder query = QueryBuilders.boolQuery();
        addScopeFilter(query, scope);
        query.must(in != null && in.query() != null ? in.query() : QueryBuilders.matchAllQuery());
        SearchSourceBuilder ssb = new SearchSourceBuilder()
            .query(query)
            .from(in == null ? 0 : Math.max(0, in.from()))
            .size(clampSize(in == null ? DEFAULT_PAGE_SIZE : in.size()))
            .sort("updated_time", SortOrder.DESC);
        SearchRequest req = new SearchRequest()
            .indices(MemoryIndices.conversationsIndex(orgOf(scope)))
            .source(ssb)
            .indicesOptions(IndicesOptions.lenientExpandOpen());
        stashed(() -> client.search(req, listener));
    }

    /** Run a caller-supplied message search scoped to the caller's subtree, handing back the raw response. */
    public void searchMessagesResponse(MemoryScope scope, SearchSourceBuilder in,
                                       ActionListener<SearchResponse> listener) {
        BoolQueryBuilder query = QueryBuilders.boolQuery();
        addScopeFilter(query, scope);
        query.must(in != null && in.query() != null ? in.query() : QueryBuilders.matchAllQuery());
        SearchSourceBuilder ssb = new SearchSourceBuilder()
            .query(query)
            .from(in == null ? 0 : Math.max(0, in.from()))
            .size(clampSize(in == null ? DEFAULT_PAGE_SIZE : in.size()))
            .sort("created_time");
        SearchRequest req = new SearchRequest()
            .indices(MemoryIndices.messagesIndex(orgOf(scope)))
            .source(ssb)
            .indicesOptions(IndicesOptions.lenientExpandOpen());
        stashed(() -> client.search(req, listener));
    }

    /** Run a raw message-store search scoped to the caller's subtree. */
    public void searchMessages(MemoryScope scope, SearchSourceBuilder in,
                               ActionListener<List<MessageRecord>> listener) {
        BoolQueryBuilder query = QueryBuilders.boolQuery();
        addScopeFilter(query, scope);
        query.must(in != null && in.query() != null ? in.query() : QueryBuilders.matchAllQuery());
        SearchSourceBuilder ssb = new SearchSourceBuilder()
            .query(query)
            .from(in == null ? 0 : Math.max(0, in.from()))
            .size(clampSize(in == null ? DEFAULT_PAGE_SIZE : in.size()))
            .sort("created_time");
        searchMessages(orgOf(scope), ssb, listener);
    }

    private void searchMessages(String org, SearchSourceBuilder ssb, ActionListener<List<MessageRecord>> listener) {
        SearchRequest req = new SearchRequest()
            .indices(MemoryIndices.messagesIndex(org))
            .source(ssb)
            .indicesOptions(IndicesOptions.lenientExpandOpen());
        stashed(() -> client.search(req, ActionListener.wrap(resp -> {
            List<MessageRecord> out = new ArrayList<>();
            for (var hit : resp.getHits().getHits()) {
                Map<String, Object> src = hit.getSourceAsMap();
                if (src != null) {
                    out.add(MessageRecord.fromSource(hit.getId(), src));
                }
            }
            listener.onResponse(out);
        }, listener::onFailure)));
    }

    /**
     * Answer {@code absent} when the failure is a missing index, and propagate
     * every other failure.
     */
    private static <T> void onMissingIndex(Exception e, ActionListener<T> listener, T absent) {
        if (SkyliteExceptionsHelper.unwrapCause(e) instanceof IndexNotFoundException) {
            listener.onResponse(absent);
        } else {
            listener.onFailure(e);
        }
    }

    /** Lexical recall over the current physical generation of a long-term index. */
    public void searchLexical(String longTermIndex, MemoryScope scope, String queryText, int size,
                              ActionListener<List<ScoredMemory>> listener) {
        SearchSourceBuilder ssb = new SearchSourceBuilder()
            .query(lexicalRecallQuery(scope, queryText))
            .size(size);
        searchLongTerm(longTermIndex, scope, ssb, listener);
    }

    /**
     * The lexical recall query: scope filters plus a match on {@code memory}.
     * Blank query text widens to a scoped match-all.
     */
    static BoolQueryBuilder lexicalRecallQuery(MemoryScope scope, String queryText) {
        BoolQueryBuilder query = QueryBuilders.boolQuery();
        addScopeFilter(query, scope);
        if (queryText != null && !queryText.isBlank()) {
            query.must(QueryBuilders.matchQuery("memory", queryText));
        } else {
            query.must(QueryBuilders.matchAllQuery());
        }
        return query;
    }

    /**
     * One page of long-term memories for curation, pinned first then newest
     * first, excluding summaries and memories carrying any of
     * {@code hiddenTagKeys}. With {@code owned}, only memories under one of
     * {@code ownedTopicPrefixes}; otherwise memories under those prefixes are
     * excluded. An owned listing with no prefixes is empty. A missing index
     * reads as empty.
     */
    public void listForCurate(String longTermIndex, MemoryScope scope, int size,
                              Collection<String> hiddenTagKeys, Collection<String> ownedTopicPrefixes, boolean owned,
                              ActionListener<List<ScoredMemory>> listener) {
        if (owned && ownedTopicPrefixes.isEmpty()) {
            // Owns nothing here (yet) — the honest page is empty.
            listener.onResponse(List.of());
            return;
        }
        SearchSourceBuilder ssb = new SearchSourceBuilder()
            .query(curateQuery(scope, hiddenTagKeys, ownedTopicPrefixes, owned))
            .size(size)
            .sort("pinned", SortOrder.DESC)
            .sort("created_time", SortOrder.DESC);
        searchLongTerm(longTermIndex, scope, ssb, ActionListener.<List<ScoredMemory>>wrap(
            found -> listener.onResponse(found),
            e -> onMissingIndex(e, listener, List.of())));
    }

    /** The query behind {@link #listForCurate}. Exposed for query assembly and tests. */
    static BoolQueryBuilder curateQuery(MemoryScope scope, Collection<String> hiddenTagKeys,
                                        Collection<String> ownedTopicPrefixes, boolean owned) {
        BoolQueryBuilder query = QueryBuilders.boolQuery();
        addScopeFilter(query, scope);
        query.must(QueryBuilders.matchAllQuery());
        query.mustNot(QueryBuilders.termQuery("fact_type", FactType.SUMMARY.toWire()));
        for (String key : hiddenTagKeys) {
            query.mustNot(QueryBuilders.existsQuery("tags." + key));
        }
        if (owned) {
            // Keep only memories under at least one owned topic prefix.
            BoolQueryBuilder anyOwned = QueryBuilders.boolQuery().minimumShouldMatch(1);
            for (String prefix : ownedTopicPrefixes) {
                anyOwned.should(QueryBuilders.prefixQuery("tags.topic", prefix));
            }
            query.filter(anyOwned);
        } else {
            // Exclude memories under the owned topic prefixes.
            for (String prefix : ownedTopicPrefixes) {
                query.mustNot(QueryBuilders.prefixQuery("tags.topic", prefix));
            }
        }
        return query;
    }

    /** Exact-tag filtered listing of long-term memories; a missing index reads as empty. */
    public void listLongTerm(String longTermIndex, MemoryScope scope, Map<String, String> tags, int from, int size,
                             ActionListener<List<MemoryRecord>> listener) {
        SearchSourceBuilder ssb = listSource(scope, tags, from, size);
        searchLongTerm(longTermIndex, scope, ssb, ActionListener.<List<ScoredMemory>>wrap(scored -> {
            List<MemoryRecord> out = new ArrayList<>(scored.size());
            for (ScoredMemory m : scored) {
                out.add(m.memory());
            }
            listener.onResponse(out);
        }, e -> onMissingIndex(e, listener, List.of())));
    }

    /** The listLongTerm query: scope filter + exact-tag filters + pinned/newest-first order, paginated. */
    static SearchSourceBuilder listSource(MemoryScope scope, Map<String, String> tags, int from, int size) {
        return new SearchSourceBuilder()
            .query(listQuery(scope, tags))
            .from(from)
            .size(size)
            .sort("pinned", SortOrder.DESC)
            .sort("created_time", SortOrder.DESC);
    }

    /** The listLongTerm query body: the scope filter and the exact-tag filters. Exposed for tests. */
    static BoolQueryBuilder listQuery(MemoryScope scope, Map<String, String> tags) {
        BoolQueryBuilder query = QueryBuilders.boolQuery();
        addScopeFilter(query, scope);
        for (var tag : tags.entrySet()) {
            query.filter(QueryBuilders.termQuery("tags." + tag.getKey(), tag.getValue()));
        }
        query.must(QueryBuilders.matchAllQuery());
        return query;
    }

    /** kNN recall over a long-term index, pre-filtered by scope. */
    public void searchVector(String longTermIndex, MemoryScope scope, float[] vector, int k,
                             ActionListener<List<ScoredMemory>> listener) {
        // Binary-quantized indices rescore with the configured oversample;
        // other indices keep the plain kNN query.
        Float oversample = storesBinaryQuantized(longTermIndex) ? rescoreOversample : null;
        SearchSourceBuilder ssb = new SearchSourceBuilder()
            .query(vectorRecallQuery(scope, vector, k, oversample))
            .size(k);
        searchLongTerm(longTermIndex, scope, ssb, listener);
    }

    /** The vector recall query without rescoring. Exposed for query assembly and tests. */
    static BoolQueryBuilder vectorRecallQuery(MemoryScope scope, float[] vector, int k) {
        return vectorRecallQuery(scope, vector, k, null);
    }

    /**
     * The vector recall query: scope filters on the enclosing bool, and a kNN
     * clause (assembled as JSON and wrapped) carrying the scope as its filter
     * and an optional rescore {@code oversample}.
     */
    static BoolQueryBuilder vectorRecallQuery(MemoryScope scope, float[] vector, int k, Float oversample) {
        BoolQueryBuilder query = QueryBuilders.boolQuery();
        addScopeFilter(query, scope);
        query.must(new WrapperQueryBuilder(knnQueryJson(vector, k, scopeFilter(scope), oversample)));
        return query;
    }

    /**
     * Whether every concrete index behind a long-term read target maps the
     * vector as binary-quantized. An unknown target or one with no indices is
     * not.
     */
    boolean storesBinaryQuantized(String index) {
        IndexAbstraction abstraction = clusterService.state().getMetadata().getIndicesLookup().get(index);
        if (abstraction == null || abstraction.getIndices().isEmpty()) {
            return false;
        }
        for (IndexMetadata im : abstraction.getIndices()) {
            if (!MemoryIndices.mapsBinaryQuantized(im)) {
                return false;
            }
        }
        return true;
    }

    /**
     * One page of long-term memories whose {@code created_time} is older than
     * {@code olderThanMillis}, oldest first, excluding pinned memories and
     * summaries.
     */
    public void searchAged(String longTermIndex, MemoryScope scope, long olderThanMillis, int size,
                           ActionListener<List<ScoredMemory>> listener) {
        BoolQueryBuilder query = QueryBuilders.boolQuery();
        addScopeFilter(query, scope);
        query.filter(QueryBuilders.rangeQuery("created_time").lt(olderThanMillis));
        // A missing pinned field matches the must_not (pinned:true excludes only
        // docs that actually carry it), so un-pinned memories stay included.
        query.mustNot(QueryBuilders.termQuery("pinned", true));
        query.mustNot(QueryBuilders.termQuery("fact_type", FactType.SUMMARY.toWire()));
        SearchSourceBuilder ssb = new SearchSourceBuilder()
            .query(query)
            .size(size)
            .sort("created_time");
        searchLongTerm(longTermIndex, scope, ssb, listener);
    }

    private void searchLongTerm(String index, MemoryScope scope, SearchSourceBuilder ssb,
                                ActionListener<List<ScoredMemory>> listener) {
        String target = currentGeneration(index);
        // Retrieval never needs the embedding back.
        ssb.fetchSource(null, new String[] {"memory_embedding"});
        SearchRequest req = new SearchRequest()
            .indices(target)
            .source(ssb)
            .routing(readRouting(target, scope));
        runSearch(req, listener);
    }

    private void search(String index, SearchSourceBuilder ssb, ActionListener<List<ScoredMemory>> listener) {
        runSearch(new SearchRequest().indices(index).source(ssb), listener);
    }

    private void runSearch(SearchRequest req, ActionListener<List<ScoredMemory>> listener) {
        stashed(() -> client.search(req, ActionListener.wrap(resp -> {
            List<ScoredMemory> out = new ArrayList<>();
            for (var hit : resp.getHits().getHits()) {
                Map<String, Object> src = hit.getSourceAsMap();
                if (src != null) {
                    out.add(new ScoredMemory(MemoryRecord.fromSource(hit.getId(), src), hit.getScore()));
                }
            }
            listener.onResponse(out);
        }, listener::onFailure)));
    }

    // ── delete ──────────────────────────────────────────────────────────

    /**
     * Delete every long-term memory and working turn of the scope's org that
     * {@code scope} covers, in one delete-by-query. Returns the number deleted.
     * {@code pinnedExempt} leaves pinned memories in place.
     */
    public void deleteByScope(MemoryScope scope, boolean pinnedExempt, ActionListener<Long> listener) {
        BoolQueryBuilder query = QueryBuilders.boolQuery();
        addScopeFilter(query, scope);
        if (pinnedExempt) {
            query.mustNot(QueryBuilders.termQuery("pinned", true));
        }
        String org = orgOf(scope);
        DeleteByQueryRequest req = new DeleteByQueryRequest(
            concat(orgLongTermIndices(org), MemoryIndices.workingIndex(org)))
            .setQuery(query);
        req.setIndicesOptions(IndicesOptions.lenientExpandOpen());
        req.setRefresh(refreshDeletes(WritePath.INTERACTIVE));
        refreshBeforeDelete(req.indices(), () -> stashed(() ->
            client.execute(DeleteByQueryAction.INSTANCE, req,
                ActionListener.wrap(result -> listener.onResponse(result.getDeleted()), listener::onFailure))), listener);
    }

    /**
     * Delete long-term memories by id within {@code scope}. Each batch first
     * resolves its ids to memories actually in scope, so an out-of-scope id is
     * counted, not deleted. Ids are resolved across all of the org's long-term
     * generations.
     */
    public void deleteByIdsInScope(MemoryScope scope, List<String> ids, ActionListener<IdDeleteOutcome> listener) {
        deleteByIdsInScope(scope, ids, WritePath.INTERACTIVE, listener);
    }

    /** Delete by ids within scope, under an explicit {@link WritePath}. */
    public void deleteByIdsInScope(MemoryScope scope, List<String> ids, WritePath path,
                                   ActionListener<IdDeleteOutcome> listener) {
        List<String> distinct = new ArrayList<>(new LinkedHashSet<>(ids == null ? List.of() : ids));
        distinct.removeIf(id -> id == null || id.isBlank());
        if (distinct.isEmpty()) {
            listener.onResponse(new IdDeleteOutcome(0, 0));
            return;
        }
        String org = orgOf(scope);
        // Each lookup may hit every generation, so size the batches to keep
        // batch * generations within the lookup window.
        String[] indices = orgLongTermIndices(org);
        int batchSize = Math.max(1, MAX_ID_LOOKUP_WINDOW / indices.length);
        boolean refresh = refreshDeletes(path);
        deleteBatch(scope, indices, distinct, 0, batchSize, 0, 0, ActionListener.wrap(outcome -> {
            if (!refresh || outcome.deleted() == 0) {
                listener.onResponse(outcome);
                return;
            }
            RefreshRequest req = new RefreshRequest(indices);
            req.indicesOptions(IndicesOptions.lenientExpandOpen());
            stashed(() -> client.admin().indices().refresh(req,
                ActionListener.wrap(refreshed -> listener.onResponse(outcome), listener::onFailure)));
        }, listener::onFailure));
    }

    /**
     * One batch of {@link #deleteByIdsInScope}: resolve the batch's ids to
     * in-scope docs, delete those, and carry the running totals into the next
     * batch.
     */
    private void deleteBatch(MemoryScope scope, String[] indices, List<String> ids, int from, int batchSize,
                             long deletedSoFar, long notInScopeSoFar, ActionListener<IdDeleteOutcome> listener) {
        if (from >= ids.size()) {
            listener.onResponse(new IdDeleteOutcome(deletedSoFar, notInScopeSoFar));
            return;
        }
        List<String> batch = ids.subList(from, Math.min(ids.size(), from + batchSize));
        SearchSourceBuilder lookup = new SearchSourceBuilder()
            .query(idsInScopeQuery(scope, batch))
            .size(batch.size() * indices.length)
            .fetchSource(false)
            .trackTotalHits(false);
        SearchRequest lookupReq = new SearchRequest().indices(indices).source(lookup);
        lookupReq.indicesOptions(IndicesOptions.lenientExpandOpen());
        stashed(() -> client.search(lookupReq, ActionListener.wrap(resp -> {
            Set<String> inScope = new HashSet<>();
            for (var hit : resp.getHits().getHits()) {
                inScope.add(hit.getId());
            }
            long notInScope = notInScopeSoFar + (batch.size() - inScope.size());
            if (inScope.isEmpty()) {
                deleteBatch(scope, indices, ids, from + batchSize, batchSize, deletedSoFar, notInScope, listener);
                return;
            }
            // Delete across every generation the org has, scoped to the found ids.
            DeleteByQueryRequest req = new DeleteByQueryRequest(indices).setQuery(idsInScopeQuery(scope, inScope));
            req.setIndicesOptions(IndicesOptions.lenientExpandOpen());
            // The caller refreshes once after the last batch when needed.
            req.setRefresh(false);
            stashed(() -> client.execute(DeleteByQueryAction.INSTANCE, req,
                ActionListener.wrap(result -> deleteBatch(scope, indices, ids, from + batchSize, batchSize,
                    deletedSoFar + result.getDeleted(), notInScope, listener), listener::onFailure)));
        }, listener::onFailure)));
    }

    /** Scoped by-id match: the id set AND the caller's scope filters. */
    static BoolQueryBuilder idsInScopeQuery(MemoryScope scope, Collection<String> ids) {
        BoolQueryBuilder query = QueryBuilders.boolQuery()
            .filter(QueryBuilders.idsQuery().addIds(ids.toArray(new String[0])));
        addScopeFilter(query, scope);
        return query;
    }

    /** Delete long-term memories by ID within scope; returns count deleted. */
    public void deleteByIds(MemoryScope scope, List<String> ids, ActionListener<Long> listener) {
        deleteByIds(scope, ids, WritePath.INTERACTIVE, listener);
    }

    /** Delete long-term memories by ID within scope under an explicit {@link WritePath}. */
    public void deleteByIds(MemoryScope scope, List<String> ids, WritePath path,
                            ActionListener<Long> listener) {
        deleteByIdsInScope(scope, ids, path,
            ActionListener.wrap(outcome -> listener.onResponse(outcome.deleted()), listener::onFailure));
    }

    /** Outcome of an in-scope by-id delete: how many went, and how many ids named nothing in scope. */
    public record IdDeleteOutcome(long deleted, long notInScope) {}

    /**
     * Remove the legacy document {@code legacyId} after {@code written}
     * replaced it, but only when the legacy document has the same scope and
     * the same memory text. Returns whether it was deleted.
     */
    public void retireLegacyDuplicate(String longTermIndex, String legacyId, MemoryRecord written,
                                      ActionListener<Boolean> listener) {
        if (legacyId == null || legacyId.equals(written.id())) {
            listener.onResponse(false);
            return;
        }
        SearchSourceBuilder ssb = new SearchSourceBuilder()
            .query(idsInScopeQuery(written.scope(), List.of(legacyId)))
            .size(1);
        SearchRequest req = new SearchRequest()
            .indices(longTermIndex)
            .source(ssb)
            .routing(readRouting(longTermIndex, written.scope()));
        req.indicesOptions(IndicesOptions.lenientExpandOpen());
        stashed(() -> client.search(req, ActionListener.wrap(resp -> {
            SearchHit[] hits = resp.getHits().getHits();
            if (hits.length == 0 || hits[0].getSourceAsMap() == null) {
                listener.onResponse(false);
                return;
            }
            MemoryRecord legacy = MemoryRecord.fromSource(hits[0].getId(), hits[0].getSourceAsMap());
            if (!written.scope().equals(legacy.scope()) || !Objects.equals(written.memory(), legacy.memory())) {
                listener.onResponse(false);
                return;
            }
            DeleteRequest delete = new DeleteRequest(hits[0].getIndex(), legacyId)
                .routing(writeRouting(hits[0].getIndex(), legacy.scope()))
                .setRefreshPolicy(refreshFor(WritePath.INTERACTIVE));
            stashed(() -> client.delete(delete,
                ActionListener.wrap(deleted -> listener.onResponse(true), listener::onFailure)));
        }, listener::onFailure)));
    }

    /**
     * Why an existing index's embedding space does not match the active
     * encoder — a different model slug in the generation name, or a different
     * mapped dimension — or {@code null} when it matches. A relayout keeps the
     * embedding space; re-embedding changes it.
     */
    static String embeddingSpaceViolation(String indexName, int mappedDimension,
                                          String encoderModelId, int encoderDimension) {
        String base = MemoryIndices.generationBase(indexName);
        String fromSlug = base.substring(base.lastIndexOf("__") + 2);
        if (!fromSlug.equals(MemoryIndices.slug(encoderModelId))) {
            return "index [" + indexName + "] was embedded with model [" + fromSlug
                + "] but the org's model is now [" + encoderModelId
                + "]; a relayout keeps the embedding space, so re-embed to change the model";
        }
        if (mappedDimension != encoderDimension) {
            return "index [" + indexName + "] has dimension " + mappedDimension
                + " but the org's encoder produces " + encoderDimension
                + "; a relayout keeps the embedding space";
        }
        return null;
    }

    /** The mapped vector dimension of an index, or {@code -1} when it cannot be read from the mapping. */
    static int mappedDimension(IndexMetadata index) {
        try {
            Map<String, Object> props = (Map<String, Object>) index.mapping().getSourceAsMap().get("properties");
            Map<String, Object> field = (Map<String, Object>) props.get("memory_embedding");
            return ((Number) field.get("dimension")).intValue();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** Result of one relayout pass for an org. */
    public record RelayoutOutcome(String fromIndex, String toIndex, long migrated, long remaining, boolean done,
                                  boolean alreadyCurrent, long embedded,
                                  String lastError, boolean retryable, long retryAfterMillis) {
        /** A fault-free outcome. */
        public RelayoutOutcome(String fromIndex, String toIndex, long migrated, long remaining, boolean done,
                               boolean alreadyCurrent, long embedded) {
            this(fromIndex, toIndex, migrated, remaining, done, alreadyCurrent, embedded, null, false, -1);
        }
    }

    /**
     * Admission pacing for relayout's embedding work: called once before each
     * re-embed, returning how long to wait before issuing it (0 = proceed now).
     */
    @FunctionalInterface
    public interface RelayoutPacer {
        long nanosUntilNext();
    }

    /**
     * Continuation of {@link PacedEncode}'s chain, carrying the encoded
     * records, the re-embed count, and the provider failure that stopped the
     * chain (null after a full drain).
     */
    @FunctionalInterface
    private interface EncodeDone {
        void done(List<MemoryRecord> records, long embedded, Exception failure);
    }

    /**
     * One relayout pass's re-embed phase as a chain: each record that needs an
     * embedding is admission-paced by {@code pacer} (a wait is scheduled on the
     * generic pool), and a provider failure stops the chain with the finished
     * prefix intact. Records already carrying an embedding of the encoder's
     * width skip the pacer: they cost no provider call.
     */
    private final class PacedEncode {
        private final List<MemoryRecord> records;
        private final Encoder encoder;
        private final RelayoutPacer pacer;
        private final EncodeDone done;
        private final List<MemoryRecord> encoded = new ArrayList<>();
        private long embedded;
        private int i;

        PacedEncode(List<MemoryRecord> records, Encoder encoder, RelayoutPacer pacer, EncodeDone done) {
            this.records = records;
            this.encoder = encoder;
            this.pacer = pacer;
            this.done = done;
        }

        void next() {
            while (i < records.size()) {
                MemoryRecord r = records.get(i);
                if (r.embedding() != null && r.embedding().length == encoder.dimension()) {
                    // Already at the current width — no provider call, no pace slot.
                    encoded.add(r);
                    i++;
                    continue;
                }
                // One admission per provider call.
                long wait = pacer.nanosUntilNext();
                Runnable call = () -> encoder.encode(r, ActionListener.wrap(encodedRecord -> {
                    encoded.add(encodedRecord);
                    embedded++;
                    i++;
                    next();
                }, e -> done.done(encoded, embedded, e)));
                if (wait > 0) {
                    client.threadPool().schedule(call, TimeValue.timeValueNanos(wait), "generic");
                } else {
                    call.run();
                }
                return;
            }
            done.done(encoded, embedded, null);
        }
    }

    /** Result of a re-embed pass for one index. */
    public record ReembedOutcome(long migrated, boolean sourceDropped, boolean truncated) {}

    // ── relayout (move an org onto the routed layout) ───────────────────

    /**
     * Run one relayout pass for an org. An org whose single index is already
     * routed with the effective encoding is reported as current. Otherwise a
     * next generation is created and made the alias's write index, and up to
     * {@code maxDocs} documents are moved from the old generation; a later call
     * resumes a relayout in progress (two indices behind the alias, the routed
     * one writing).
     */
    public void relayoutLongTerm(String org, Encoder encoder, int maxDocs, RelayoutPacer pacer,
                                 ActionListener<RelayoutOutcome> listener) {
        String alias = MemoryIndices.longTermAlias(org);
        ClusterState state = clusterService.state();
        IndexAbstraction abstraction = state.metadata().getIndicesLookup().get(alias);
        if (abstraction == null || abstraction.getIndices().isEmpty()) {
            listener.onFailure(new SkyliteStatusException("org [" + org + "] has no long-term index behind [" + alias + "]",
                RestStatus.NOT_FOUND));
            return;
        }
        List<IndexMetadata> behind = abstraction.getIndices();
        if (behind.size() == 1) {
            IndexMetadata only = behind.get(0);
            String from = only.getIndex().getName();
            if (MemoryLayout.isRouted(only) && MemoryIndices.vectorEncodingOf(only) == effectiveVectorEncoding()) {
                listener.onResponse(new RelayoutOutcome(from, from, 0, 0, true, true, 0));
                return;
            }
            if (!routedLayout()) {
                listener.onFailure(new SkyliteStatusException("the routed long-term layout is off on this cluster "
                    + "(plugins.memory.longterm.routing.enabled=false, or a node older than "
                    + MemoryLayout.ROUTING_MIN_VERSION + ")", RestStatus.BAD_REQUEST));
                return;
            }
            int dimension = mappedDimension(only);
            String violation = embeddingSpaceViolation(from, dimension, encoder.modelId(), encoder.dimension());
            if (violation != null) {
                listener.onFailure(new SkyliteStatusException(violation, RestStatus.CONFLICT));
                return;
            }
            String to = MemoryIndices.nextGeneration(from);
            if (state.metadata().hasIndex(to)) {
                listener.onFailure(new SkyliteStatusException("index [" + to
                    + "] already exists outside the org's alias; delete it and retry", RestStatus.CONFLICT));
                return;
            }
            CreateIndexRequest create = new CreateIndexRequest(to)
                .mapping(longTermMapping(dimension, true), MediaTypeRegistry.JSON)
                .settings(longTermSettings(org));
            stashed(() -> client.admin().indices().create(create, ActionListener.wrap(created -> {
                // The new generation takes writes; the old one stays readable
                // behind the alias until it is drained.
                IndicesAliasesRequest start = new IndicesAliasesRequest();
                start.addAliasAction(IndicesAliasesRequest.AliasActions.add().index(to).alias(alias).writeIndex(true));
                start.addAliasAction(IndicesAliasesRequest.AliasActions.add().index(from).alias(alias).writeIndex(false));
                stashed(() -> client.admin().indices().aliases(start, ActionListener.wrap(
                    started -> relayoutPass(alias, from, to, encoder, maxDocs, pacer, listener),
                    // Drop the new generation again; the original failure is reported either way.
                    e -> deleteIndex(to, ActionListener.wrap(
                        deleted -> listener.onFailure(e),
                        d -> listener.onFailure(e))))));
            }, listener::onFailure)));
            return;
        }
        IndexMetadata write = abstraction.getWriteIndex();
        if (behind.size() == 2 && write != null && MemoryLayout.isRouted(write)) {
            // A relayout in progress: keep draining the non-write generation.
            String to = write.getIndex().getName();
            IndexMetadata fromMeta = behind.get(0).getIndex().getName().equals(to) ? behind.get(1) : behind.get(0);
            String from = fromMeta.getIndex().getName();
            String violation = embeddingSpaceViolation(from, mappedDimension(fromMeta), encoder.modelId(),
                encoder.dimension());
            if (violation != null) {
                listener.onFailure(new SkyliteStatusException(violation, RestStatus.CONFLICT));
                return;
            }
            relayoutPass(alias, from, to, encoder, maxDocs, pacer, listener);
            return;
        }
        listener.onFailure(new SkyliteStatusException("org [" + org + "]'s alias fronts " + behind.size()
            + " indices that are not a relayout in progress", RestStatus.CONFLICT));
    }

    /**
     * Read up to {@code maxDocs} documents from {@code from}, re-embed those
     * that need it, and move them to {@code to}. An empty source finishes the
     * relayout.
     */
    private void relayoutPass(String alias, String from, String to, Encoder encoder, int maxDocs, RelayoutPacer pacer,
                              ActionListener<RelayoutOutcome> listener) {
        SearchRequest read = new SearchRequest()
            .indices(from)
            .source(new SearchSourceBuilder()
                .query(QueryBuilders.matchAllQuery())
                .size(maxDocs)
                .sort("_doc")
                .seqNoAndPrimaryTerm(true));
        stashed(() -> client.search(read, ActionListener.wrap(resp -> {
            SearchHit[] hits = resp.getHits().getHits();
            if (hits.length == 0) {
                finishRelayout(alias, from, to, 0, 0, listener);
                return;
            }
            Map<String, SearchHit> byId = new HashMap<>();
            List<MemoryRecord> records = new ArrayList<>(hits.length);
            for (SearchHit hit : hits) {
                Map<String, Object> src = hit.getSourceAsMap();
                if (src != null) {
                    records.add(MemoryRecord.fromSource(hit.getId(), src));
                    byId.put(hit.getId(), hit);
                }
            }
            new PacedEncode(records, encoder, pacer, (encoded, embedded, failure) -> {
                if (encoded.isEmpty()) {
                    remaining(from, ActionListener.wrap(
                        left -> listener.onResponse(outcome(from, to, 0, left, embedded, failure)),
                        listener::onFailure));
                    return;
                }
                moveBatch(alias, from, to, encoded, byId, embedded, failure, listener);
            }).next();
        }, listener::onFailure)));
    }

    /** A non-terminal pass outcome, carrying the provider failure (if any) and its retry hints. */
    private static RelayoutOutcome outcome(String from, String to, long moved, long left, long embedded,
                                           Exception failure) {
        if (failure == null) {
            return new RelayoutOutcome(from, to, moved, left, false, false, embedded);
        }
        EmbeddingException provider = embeddingCause(failure);
        boolean retryable = provider != null && provider.isRetryable();
        long retryAfter = provider == null ? -1L : provider.retryAfterMillis();
        return new RelayoutOutcome(from, to, moved, left, false, false, embedded, failure.toString(), retryable,
            retryAfter);
    }

    /** The first {@link EmbeddingException} in a cause chain (searched to a bounded depth), or null. */
    private static EmbeddingException embeddingCause(Throwable t) {
        int depth = 0;
        for (; t != null && depth < 16; t = t.getCause(), depth++) {
            if (t instanceof EmbeddingException ee) {
                return ee;
            }
        }
        return null;
    }

    /**
     * Copy a batch to {@code to} (CREATE, routed), then delete each source
     * document only if it is still the version that was read. A source that
     * could not be deleted has its copy removed again, so the next pass
     * re-reads it. Finishes the relayout once the source is empty.
     */
    private void moveBatch(String alias, String from, String to, Collection<MemoryRecord> records,
                           Map<String, SearchHit> byId, long embedded, Exception providerFailure,
                           ActionListener<RelayoutOutcome> listener) {
        // The copies must be visible before the count that decides the cutover,
        // so a NONE policy is upgraded to wait_until.
        WriteRequest.RefreshPolicy copyRefresh = refreshFor(WritePath.BULK);
        BulkRequest copy = new BulkRequest().setRefreshPolicy(copyRefresh == WriteRequest.RefreshPolicy.NONE
            ? WriteRequest.RefreshPolicy.WAIT_UNTIL
            : copyRefresh);
        for (MemoryRecord r : records) {
            copy.add(new IndexRequest(to).id(r.id()).source(toSource(r))
                .routing(MemoryLayout.documentRouting(r.scope())).opType(DocWriteRequest.OpType.CREATE));
        }
        stashed(() -> client.bulk(copy, ActionListener.wrap(copied -> {
            Map<String, MemoryRecord> recordsById = new HashMap<>();
            for (MemoryRecord record : records) {
                recordsById.put(record.id(), record);
            }
            BulkRequest remove = new BulkRequest();
            for (BulkItemResponse item : copied.getItems()) {
                // A conflict means the document is already in the target.
                boolean present = !item.isFailed() || item.getFailure().getStatus() == RestStatus.CONFLICT;
                if (!present) {
                    listener.onFailure(new IllegalStateException("relayout copy failed: " + item.getFailureMessage()));
                    return;
                }
                SearchHit hit = byId.get(item.getId());
                remove.add(new DeleteRequest(from, item.getId())
                    .setIfSeqNo(hit.getSeqNo())
                    .setIfPrimaryTerm(hit.getPrimaryTerm()));
            }
            stashed(() -> client.bulk(remove, ActionListener.wrap(removed -> {
                BulkRequest undo = new BulkRequest();
                long moved = 0;
                for (BulkItemResponse item : removed.getItems()) {
                    if (!item.isFailed() && item.getResponse().getResult() == DocWriteResponse.Result.DELETED) {
                        moved++;
                    } else {
                        // The source changed after it was read: drop the copy so
                        // the next pass moves the current version.
                        MemoryRecord r = recordsById.get(item.getId());
                        undo.add(new DeleteRequest(to, item.getId()).routing(MemoryLayout.documentRouting(r.scope())));
                    }
                }
                long movedCount = moved;
                Runnable then = () -> remaining(from, ActionListener.wrap(left -> {
                    if (left == 0) {
                        finishRelayout(alias, from, to, movedCount, embedded, listener);
                    } else {
                        listener.onResponse(outcome(from, to, movedCount, left, embedded, providerFailure));
                    }
                }, listener::onFailure));
                if (undo.numberOfActions() == 0) {
                    then.run();
                } else {
                    stashed(() -> client.bulk(undo, ActionListener.wrap(u -> then.run(), listener::onFailure)));
                }
            }, listener::onFailure)));
        }, listener::onFailure)));
    }

    /** Refresh {@code index}, then count its documents. */
    private void remaining(String index, ActionListener<Long> listener) {
        stashed(() -> client.admin().indices().refresh(new RefreshRequest(index), ActionListener.wrap(refreshed -> {
            SearchRequest count = new SearchRequest()
                .indices(index)
                .source(new SearchSourceBuilder().query(QueryBuilders.matchAllQuery()).size(0).trackTotalHits(true));
            stashed(() -> client.search(count, ActionListener.wrap(
                c -> listener.onResponse(c.getHits().getTotalHits().value()), listener::onFailure)));
        }, listener::onFailure)));
    }

    /** Detach the drained generation from the alias and delete it. */
    private void finishRelayout(String alias, String from, String to, long moved, long embedded,
                                ActionListener<RelayoutOutcome> listener) {
        IndicesAliasesRequest detach = new IndicesAliasesRequest();
        detach.addAliasAction(IndicesAliasesRequest.AliasActions.remove().index(from).alias(alias));
        stashed(() -> client.admin().indices().aliases(detach, ActionListener.wrap(
            detached -> deleteIndex(from, ActionListener.wrap(
                deleted -> listener.onResponse(new RelayoutOutcome(from, to, moved, 0, true, false, embedded)),
                listener::onFailure)),
            listener::onFailure)));
    }

    /** The stored relayout state of an org, or {@code null} when none is stored. */
    public void getRelayoutState(String org, ActionListener<Map<String, Object>> listener) {
        if (!clusterService.state().metadata().hasIndex(MemoryIndices.RELAYOUT_INDEX)) {
            listener.onResponse(null);
            return;
        }
        stashed(() -> client.get(new GetRequest(MemoryIndices.RELAYOUT_INDEX, org).realtime(true), ActionListener.wrap(
            r -> listener.onResponse(r.isExists() ? r.getSourceAsMap() : null),
            e -> onMissingIndex(e, listener, null))));
    }

    /** Store an org's relayout state, creating the state index if absent. */
    public void putRelayoutState(String org, Map<String, Object> state, ActionListener<Void> listener) {
        createIfMissing(MemoryIndices.RELAYOUT_INDEX, RELAYOUT_MAPPING, Settings.EMPTY, ActionListener.wrap(ignored -> {
            IndexRequest req = new IndexRequest(MemoryIndices.RELAYOUT_INDEX)
                .id(org)
                .source(state)
                .setRefreshPolicy(WriteRequest.RefreshPolicy.NONE);
            stashed(() -> client.index(req, ActionListener.wrap(
                indexed -> listener.onResponse(null), listener::onFailure)));
        }, listener::onFailure));
    }

    // ── re-embed ────────────────────────────────────────────────────────

    /**
     * Re-embed up to {@code maxDocs} documents of {@code sourceIndex} into
     * {@code destIndex}. The source is dropped only when asked and the page was
     * not truncated. A missing source is nothing to do.
     */
    public void reembed(String sourceIndex, String destIndex, Encoder encoder, boolean dropSource, int maxDocs,
                        ActionListener<ReembedOutcome> listener) {
        if (!clusterService.state().getMetadata().hasIndex(sourceIndex)) {
            listener.onResponse(new ReembedOutcome(0, false, false));
            return;
        }
        SearchSourceBuilder ssb = new SearchSourceBuilder().query(QueryBuilders.matchAllQuery()).size(maxDocs);
        SearchRequest req = new SearchRequest().indices(sourceIndex).source(ssb);
        stashed(() -> client.search(req, ActionListener.wrap(resp -> {
            SearchHit[] hits = resp.getHits().getHits();
            if (hits.length == 0) {
                dropSourceThen(sourceIndex, dropSource, 0, false, listener);
                return;
            }
            // A full page means more documents may remain in the source.
            boolean truncated = hits.length >= maxDocs;
            List<MemoryRecord> source = new ArrayList<>(hits.length);
            for (SearchHit hit : hits) {
                Map<String, Object> src = hit.getSourceAsMap();
                if (src != null) {
                    source.add(MemoryRecord.fromSource(hit.getId(), src));
                }
            }
            if (source.isEmpty()) {
                dropSourceThen(sourceIndex, dropSource, 0, truncated, listener);
                return;
            }
            GroupedActionListener<MemoryRecord> group = new GroupedActionListener<>(ActionListener.wrap(
                encoded -> bulkReembedded(destIndex, encoded, sourceIndex, dropSource, truncated, listener),
                listener::onFailure), source.size());
            for (MemoryRecord record : source) {
                encoder.encode(record, group);
            }
        }, listener::onFailure)));
    }

    /** Bulk-write re-embedded records to {@code destIndex}, then drop the source if asked. */
    private void bulkReembedded(String destIndex, Collection<MemoryRecord> records, String sourceIndex,
                                boolean dropSource, boolean truncated, ActionListener<ReembedOutcome> listener) {
        BulkRequest bulk = new BulkRequest().setRefreshPolicy(refreshFor(WritePath.BULK));
        for (MemoryRecord record : records) {
            bulk.add(new IndexRequest(destIndex).id(record.id()).source(toSource(record))
                .routing(writeRouting(destIndex, record.scope())));
        }
        long count = records.size();
        stashed(() -> client.bulk(bulk, ActionListener.wrap(br -> {
            if (br.hasFailures()) {
                listener.onFailure(new IllegalStateException("re-embed bulk write had failures: " + br.buildFailureMessage()));
                return;
            }
            dropSourceThen(sourceIndex, dropSource, count, truncated, listener);
        }, listener::onFailure)));
    }

    /** Delete the source index when asked and nothing was left behind, then report. */
    private void dropSourceThen(String sourceIndex, boolean dropSource, long count, boolean truncated,
                                ActionListener<ReembedOutcome> listener) {
        if (dropSource && !truncated) {
            deleteIndex(sourceIndex, ActionListener.wrap(
                dropped -> listener.onResponse(new ReembedOutcome(count, true, false)), listener::onFailure));
        } else {
            listener.onResponse(new ReembedOutcome(count, false, truncated));
        }
    }

    private void deleteIndex(String index, ActionListener<Void> listener) {
        stashed(() -> client.admin().indices().delete(new DeleteIndexRequest(index),
            ActionListener.wrap(acked -> listener.onResponse(null), listener::onFailure)));
    }

    // ── analytics ───────────────────────────────────────────────────────

    /**
     * Memory-store footprint for one org: every long-term generation named
     * under the org's alias, the org's working index, and its anchors index,
     * each with doc count and store size. One docs+store index-stats call,
     * lenient-open — an org with nothing written yet is an empty footprint.
     */
    public void usageFootprint(String org, ActionListener<List<IndexUsage>> listener) {
        String concretePrefix = MemoryIndices.longTermAlias(org) + "__";
        String working = MemoryIndices.workingIndex(org);
        String anchors = MemoryIndices.anchorsIndexFor(org);
        List<String> targets = new ArrayList<>();
        Map<String, String> kind = new LinkedHashMap<>();   // index name → rendered kind
        Map<String, String> model = new LinkedHashMap<>();  // index name → model slug (long_term only)
        for (String index : clusterService.state().getMetadata().getIndices().keySet()) {
            if (index.startsWith(concretePrefix)) {
                targets.add(index);
                kind.put(index, "long_term");
                model.put(index, MemoryIndices.generationBase(index).substring(concretePrefix.length()));
            } else if (index.equals(working)) {
                targets.add(index);
                kind.put(index, "working");
            } else if (index.equals(anchors)) {
                targets.add(index);
                kind.put(index, "anchors");
            }
        }
        if (targets.isEmpty()) {
            listener.onResponse(List.of());
            return;
        }
        IndicesStatsRequest req = new IndicesStatsRequest().clear();
        req.docs(true);
        req.store(true);
        req.indices(targets.toArray(new String[0]));
        // A discovered index can vanish before the stats call lands; it is then
        // reported with zero docs and bytes.
        req.indicesOptions(IndicesOptions.lenientExpandOpen());
        stashed(() -> client.admin().indices().stats(req, ActionListener.wrap(resp -> {
            List<IndexUsage> out = new ArrayList<>(targets.size());
            for (String index : targets) {
                IndexStats stats = resp.getIndex(index);
                long docs = 0L;
                long bytes = 0L;
                if (stats != null && stats.getTotal() != null) {
                    if (stats.getTotal().getDocs() != null) {
                        docs = stats.getTotal().getDocs().getCount();
                    }
                    if (stats.getTotal().getStore() != null) {
                        bytes = stats.getTotal().getStore().sizeInBytes();
                    }
                }
                out.add(new IndexUsage(index, kind.get(index), model.get(index), docs, bytes));
            }
            listener.onResponse(out);
        }, listener::onFailure)));
    }

    // ── layout resolution ───────────────────────────────────────────────

    /**
     * The index a long-term read/write for {@code index} should target: an
     * alias is used as is; a concrete generation name is redirected to the
     * generation its org alias currently writes to, when that generation shares
     * its org+model base; anything else is returned unchanged.
     */
    String currentGeneration(String index) {
        if (index == null) {
            return null;
        }
        SortedMap<String, IndexAbstraction> lookup = clusterService.state().metadata().getIndicesLookup();
        IndexAbstraction named = lookup.get(index);
        if (named != null && named.getType() == IndexAbstraction.Type.ALIAS) {
            return index;
        }
        String base = MemoryIndices.generationBase(index);
        int sep = base.lastIndexOf("__");
        if (sep <= 0) {
            return index;
        }
        IndexAbstraction alias = lookup.get(base.substring(0, sep));
        if (alias == null || alias.getType() != IndexAbstraction.Type.ALIAS) {
            return index;
        }
        // The write index when set; a single-backing alias without one stands
        // in with its only index.
        IndexMetadata write = alias.getWriteIndex();
        if (write == null && alias.getIndices().size() == 1) {
            write = alias.getIndices().get(0);
        }
        if (write == null) {
            return index;
        }
        String fronted = write.getIndex().getName();
        // Only redirect within the same org+model base.
        return MemoryIndices.generationBase(fronted).equals(base) ? fronted : index;
    }

    private boolean routedLayout() {
        ClusterState state = clusterService.state();
        return MemoryLayout.useRoutedLayout(state,
            MemoryLayout.effective(clusterService.getSettings(), state));
    }

    private Settings longTermSettings(String org) {
        ClusterState state = clusterService.state();
        return Settings.builder()
            .put("index.knn", true)
            .put(MemoryLayout.shardSettings(
                org, MemoryLayout.effective(clusterService.getSettings(), state)))
            .build();
    }

    /**
     * The shard-routing key for a write into {@code index}, which may be an
     * alias: the document routing when the write index (or an alias's only
     * index) uses the routed layout, else {@code null}.
     */
    String writeRouting(String index, MemoryScope scope) {
        SortedMap<String, IndexAbstraction> lookup = clusterService.state().metadata().getIndicesLookup();
        IndexAbstraction target = lookup.get(index);
        if (target == null) {
            return null;
        }
        IndexMetadata written = target.getWriteIndex();
        if (written == null && target.getIndices().size() == 1) {
            written = target.getIndices().get(0);
        }
        return MemoryLayout.isRouted(written) ? MemoryLayout.documentRouting(scope) : null;
    }

    /**
     * The query-routing key for reading {@code index}, or {@code null} when
     * {@link MemoryLayout#routable} says the target cannot be read routed.
     */
    String readRouting(String index, MemoryScope scope) {
        return MemoryLayout.routable(clusterService.state().metadata(), index)
            ? MemoryLayout.queryRouting(scope) : null;
    }

    /**
     * The scope's term filters as a {@code BoolQuery} for use as a kNN
     * pre-filter. Returns {@code null} when the scope carries no fields.
     */
    static BoolQueryBuilder scopeFilter(MemoryScope scope) {
        if (scope.presentFields().isEmpty()) {
            return null;
        }
        BoolQueryBuilder filter = QueryBuilders.boolQuery();
        addScopeFilter(filter, scope);
        return filter;
    }

    private static void addScopeFilter(BoolQueryBuilder query, MemoryScope scope) {
        for (var e : scope.presentFields().entrySet()) {
            query.filter(QueryBuilders.termQuery(e.getKey(), e.getValue()));
        }
    }

    /**
     * Every concrete long-term generation an org owns, found by name prefix;
     * the alias itself when there is none yet.
     */
    private String[] orgLongTermIndices(String org) {
        String alias = MemoryIndices.longTermAlias(org);
        String concretePrefix = alias + "__";
        List<String> out = new ArrayList<>();
        for (String index : clusterService.state().getMetadata().getIndices().keySet()) {
            if (index.startsWith(concretePrefix)) {
                out.add(index);
            }
        }
        return out.isEmpty() ? new String[] { alias } : out.toArray(new String[0]);
    }

    private static String[] concat(String[] arr, String extra) {
        String[] out = Arrays.copyOf(arr, arr.length + 1);
        out[arr.length] = extra;
        return out;
    }

    /**
     * The kNN clause JSON: the vector and an explicit {@code k}, plus the scope
     * filter when present and a rescore block with the oversample factor when
     * set.
     */
    static String knnQueryJson(float[] vector, int k, BoolQueryBuilder filter, Float oversample) {
        try {
            XContentBuilder b = MediaTypeRegistry.JSON.contentBuilder();
            b.startObject().startObject("knn").startObject("memory_embedding");
            b.array("vector", vector);
            b.field("k", k);
            if (filter != null) {
                b.field("filter", filter);
            }
            if (oversample != null) {
                b.startObject("rescore").field("oversample_factor", oversample.floatValue()).endObject();
            }
            b.endObject().endObject().endObject();
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException("failed to serialize the kNN recall query", e);
        }
    }

    // ── internals ───────────────────────────────────────────────────────

    private static XContentBuilder toSource(ToXContent record) {
        try {
            XContentBuilder builder = MediaTypeRegistry.JSON.contentBuilder();
            record.toXContent(builder, ToXContent.EMPTY_PARAMS);
            return builder;
        } catch (Exception e) {
            throw new IllegalStateException("failed to serialize memory record", e);
        }
    }

    /**
     * Run work under a stashed thread context, so the calling request's
     * headers do not travel with the internal requests it issues.
     */
    private void stashed(Runnable action) {
        try (ThreadContext.StoredContext ignore = client.threadPool().getThreadContext().stashContext()) {
            action.run();
        }
    }
}
