/*
 * Stand-in for the host engine's storage: a small in-memory index engine behind NodeClient. Indices carry a mapping
 * and aliases (with write-index flags); documents are stored as JSON with a per-index sequence number, and
 * every write is visible at once. Queries are evaluated from their JSON form by Queries. All methods run under one lock.
 */
package io.skylite.node.engine;

import com.fasterxml.jackson.databind.ObjectMapper;
import io.skylite.ObronorVersion;
import io.skylite.ResourceAlreadyExistsException;
import io.skylite.SkyliteStatusException;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.DocWriteRequest;
import io.skylite.core.action.DocWriteResponse;
import io.skylite.core.action.admin.indices.alias.Alias;
import io.skylite.core.action.admin.indices.alias.IndicesAliasesRequest;
import io.skylite.core.action.admin.indices.create.CreateIndexRequest;
import io.skylite.core.action.admin.indices.create.CreateIndexResponse;
import io.skylite.core.action.admin.indices.delete.DeleteIndexRequest;
import io.skylite.core.action.admin.indices.refresh.RefreshRequest;
import io.skylite.core.action.admin.indices.refresh.RefreshResponse;
import io.skylite.core.action.admin.indices.stats.CommonStats;
import io.skylite.core.action.admin.indices.stats.IndexStats;
import io.skylite.core.action.admin.indices.stats.IndicesStatsRequest;
import io.skylite.core.action.admin.indices.stats.IndicesStatsResponse;
import io.skylite.core.action.bulk.BulkItemResponse;
import io.skylite.core.action.bulk.BulkRequest;
import io.skylite.core.action.bulk.BulkResponse;
import io.skylite.core.action.delete.DeleteRequest;
import io.skylite.core.action.delete.DeleteResponse;
import io.skylite.core.action.get.GetRequest;
import io.skylite.core.action.get.GetResponse;
import io.skylite.core.action.index.IndexRequest;
import io.skylite.core.action.index.IndexResponse;
import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.action.support.AcknowledgedResponse;
import io.skylite.core.action.support.IndicesOptions;
import io.skylite.core.action.update.UpdateRequest;
import io.skylite.core.action.update.UpdateResponse;
import io.skylite.core.cluster.block.ClusterBlocks;
import io.skylite.core.cluster.metadata.IndexMetadata;
import io.skylite.core.cluster.metadata.Metadata;
import io.skylite.core.cluster.node.DiscoveryNode;
import io.skylite.core.cluster.node.DiscoveryNodes;
import io.skylite.core.cluster.routing.RoutingTable;
import io.skylite.core.cluster.state.ClusterState;
import io.skylite.core.index.IndexNotFoundException;
import io.skylite.core.index.engine.VersionConflictEngineException;
import io.skylite.core.index.query.QueryBuilder;
import io.skylite.core.rest.RestChannel;
import io.skylite.core.rest.RestStatus;
import io.skylite.core.script.Script;
import io.skylite.core.search.SearchHit;
import io.skylite.core.search.SearchHits;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.search.TotalHits;
import io.skylite.core.search.builder.SearchSourceBuilder;
import io.skylite.core.search.sort.SortOrder;
import io.skylite.core.settings.Settings;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.opensearch.index.reindex.BulkByScrollResponse;
import org.opensearch.index.reindex.DeleteByQueryRequest;

/** The node's in-memory indices; {@link #state()} snapshots them as a {@link ClusterState}. */
public final class Engine {
    static final ObjectMapper MAPPER = new ObjectMapper();
    private static final DiscoveryNode LOCAL_NODE = new DiscoveryNode("node-1");
    private static final long PRIMARY_TERM = 1L;
    /** One statement of the update scripts the module sends: {@code ctx._source.F += params.P} or {@code = params.P}. */
    private static final Pattern SCRIPT_STATEMENT =
        Pattern.compile("ctx\\._source\\.(\\w+)\\s*(\\+=|=)\\s*params\\.(\\w+)");

    /** A stored document: its source as a map (for queries) and as JSON (for reads and sizes). */
    record Doc(String id, Map<String, Object> source, String json, long seqNo) {}

    /** One index. Aliases map to their write-index flag (null when unset). */
    private static final class IndexData {
        final String name;
        final Map<String, Object> mapping;
        final Map<String, Boolean> aliases = new TreeMap<>();
        final Map<String, Doc> docs = new LinkedHashMap<>();
        long seqNo = -1;

        IndexData(String name, Map<String, Object> mapping) {
            this.name = name;
            this.mapping = mapping;
        }

        Doc put(String id, String json) {
            Doc doc = new Doc(id, parse(json), json, ++seqNo);
            docs.put(id, doc);
            return doc;
        }
    }

    private final SortedMap<String, IndexData> indices = new TreeMap<>();
    private Settings persistentSettings = Settings.EMPTY;
    private Settings transientSettings = Settings.EMPTY;
    private boolean started;

    /** Runs {@code op} and hands its result, or the exception it threw, to {@code listener}. */
    public static <T> void respond(Supplier<T> op, ActionListener<T> listener) {
        T result;
        try {
            result = op.get();
        } catch (RuntimeException e) {
            listener.onFailure(e);
            return;
        }
        listener.onResponse(result);
    }

    // ── cluster state ───────────────────────────────────────────────────

    /** A snapshot: the indices' metadata, one local node "node-1" (elected manager), no blocks once {@link #started()}. */
    public synchronized ClusterState state() {
        List<IndexMetadata> metadata = new ArrayList<>();
        for (IndexData d : indices.values()) {
            metadata.add(new IndexMetadata(d.name, d.mapping, Collections.unmodifiableMap(new TreeMap<>(d.aliases))));
        }
        return new ClusterState(
            new Metadata(metadata, persistentSettings, transientSettings),
            new DiscoveryNodes(LOCAL_NODE, ObronorVersion.V_1_0_0),
            new RoutingTable(Set.copyOf(indices.keySet())),
            new ClusterBlocks(started ? Set.of() : Set.of(ClusterBlocks.STATE_NOT_RECOVERED_BLOCK)));
    }

    /** Marks the node started: the state-not-recovered block goes away. */
    public synchronized void started() {
        started = true;
    }

    /** Replaces the stored persistent and transient cluster settings. */
    public synchronized void putClusterSettings(Settings persistent, Settings transients) {
        persistentSettings = persistent;
        transientSettings = transients;
    }

    // ── index admin ─────────────────────────────────────────────────────

    public synchronized CreateIndexResponse createIndex(CreateIndexRequest request) {
        String name = request.index();
        if (indices.containsKey(name)) {
            throw new ResourceAlreadyExistsException("index [" + name + "] already exists");
        }
        if (!aliasIndices(name).isEmpty()) {
            throw new IllegalArgumentException("an alias with the same name as index [" + name + "] already exists");
        }
        for (Alias alias : request.aliases()) {
            if (indices.containsKey(alias.name()) || alias.name().equals(name)) {
                throw new IllegalArgumentException("an index exists with the same name as the alias [" + alias.name() + "]");
            }
        }
        IndexData d = new IndexData(name, request.mapping() == null ? null : parse(request.mapping()));
        for (Alias alias : request.aliases()) {
            d.aliases.put(alias.name(), null);
        }
        indices.put(name, d);
        return new CreateIndexResponse();
    }

    /** Deletes concrete indices (and so their alias memberships). */
    public synchronized AcknowledgedResponse deleteIndex(DeleteIndexRequest request) {
        // Each name is looked up as written, so a wildcard expression fails with index-not-found
        // unless an index has that literal name. OpenSearch instead expands such an expression to
        // the indices it matches.
        for (String name : request.indices()) {
            if (!indices.containsKey(name)) {
                throw new IndexNotFoundException(name);
            }
        }
        for (String name : request.indices()) {
            indices.remove(name);
        }
        return new AcknowledgedResponse();
    }

    /** Applies all alias adds and removes, or none; an alias may have at most one write index. */
    public synchronized AcknowledgedResponse aliases(IndicesAliasesRequest request) {
        Map<String, Map<String, Boolean>> changed = new HashMap<>();
        for (IndicesAliasesRequest.AliasActions action : request.getAliasActions()) {
            IndexData d = indices.get(action.index());
            if (d == null) {
                throw new IndexNotFoundException(action.index());
            }
            Map<String, Boolean> aliases = changed.computeIfAbsent(d.name, n -> new TreeMap<>(d.aliases));
            if (action.isAdd()) {
                if (indices.containsKey(action.alias())) {
                    throw new IllegalArgumentException("an index exists with the same name as the alias [" + action.alias() + "]");
                }
                aliases.put(action.alias(), action.writeIndex());
            } else if (aliases.containsKey(action.alias())) {
                aliases.remove(action.alias());
            } else {
                throw new SkyliteStatusException("aliases [{}] missing on index [{}]", RestStatus.NOT_FOUND,
                    action.alias(), action.index());
            }
        }
        Map<String, Integer> writeIndices = new HashMap<>();
        for (IndexData d : indices.values()) {
            for (Map.Entry<String, Boolean> e : changed.getOrDefault(d.name, d.aliases).entrySet()) {
                if (Boolean.TRUE.equals(e.getValue())) {
                    writeIndices.merge(e.getKey(), 1, Integer::sum);
                }
            }
        }
        for (Map.Entry<String, Integer> e : writeIndices.entrySet()) {
            if (e.getValue() > 1) {
                throw new IllegalArgumentException("alias [" + e.getKey() + "] has more than one write index");
            }
        }
        for (Map.Entry<String, Map<String, Boolean>> e : changed.entrySet()) {
            IndexData d = indices.get(e.getKey());
            d.aliases.clear();
            d.aliases.putAll(e.getValue());
        }
        return new AcknowledgedResponse();
    }

    /** Every write is already visible; this only resolves (checks) the targets. */
    public synchronized RefreshResponse refresh(RefreshRequest request) {
        resolve(request.indices(), request.indicesOptions());
        return new RefreshResponse();
    }

    /** Live document count and stored JSON bytes per resolved index. */
    public synchronized IndicesStatsResponse stats(IndicesStatsRequest request) {
        Map<String, IndexStats> out = new LinkedHashMap<>();
        for (IndexData d : resolve(request.indices(), request.indicesOptions())) {
            long bytes = 0;
            for (Doc doc : d.docs.values()) {
                bytes += doc.json().getBytes(StandardCharsets.UTF_8).length;
            }
            out.put(d.name, new IndexStats(
                new CommonStats(new CommonStats.DocsStats(d.docs.size()), new CommonStats.StoreStats(bytes))));
        }
        return new IndicesStatsResponse(out);
    }

    // ── documents ───────────────────────────────────────────────────────

    /** Indexes into the index or the alias's write index (auto-creating a missing index); a null id is generated. */
    public synchronized IndexResponse index(IndexRequest request) {
        if (request.source() == null) {
            throw new IllegalArgumentException("index request for [" + request.index() + "] has no source");
        }
        IndexData d = writeTarget(request.index(), true);
        String id = request.id() != null ? request.id() : UUID.randomUUID().toString();
        Doc old = d.docs.get(id);
        if (request.opType() == DocWriteRequest.OpType.CREATE && old != null) {
            throw new VersionConflictEngineException(d.name, id, "document already exists (current seqNo [" + old.seqNo() + "])");
        }
        checkSeqNo(d, id, old, request.ifSeqNo(), request.ifPrimaryTerm());
        Doc doc = d.put(id, request.source());
        return new IndexResponse(d.name, id, doc.seqNo(), PRIMARY_TERM,
            old == null ? DocWriteResponse.Result.CREATED : DocWriteResponse.Result.UPDATED);
    }

    public synchronized GetResponse get(GetRequest request) {
        IndexData d = writeTarget(request.index(), false);
        Doc doc = d.docs.get(request.id());
        return doc == null
            ? new GetResponse(null, IndexRequest.UNASSIGNED_SEQ_NO, 0L)
            : new GetResponse(parse(doc.json()), doc.seqNo(), PRIMARY_TERM);
    }

    /** Merges the partial doc or runs the script; a missing document takes the upsert, else fails with 404. */
    public synchronized UpdateResponse update(UpdateRequest request) {
        IndexData d = writeTarget(request.index(), request.upsert() != null);
        Doc old = d.docs.get(request.id());
        if (old == null) {
            if (request.upsert() == null) {
                throw new SkyliteStatusException("[{}]: document missing", RestStatus.NOT_FOUND, request.id());
            }
            Doc doc = d.put(request.id(), request.upsert());
            return new UpdateResponse(d.name, doc.id(), doc.seqNo(), PRIMARY_TERM, DocWriteResponse.Result.CREATED);
        }
        Map<String, Object> updated = parse(old.json());
        if (request.script() != null) {
            runScript(request.script(), updated);
        } else if (request.doc() != null) {
            merge(updated, parse(request.doc()));
        } else {
            throw new IllegalArgumentException("update of [" + request.id() + "] has neither a doc nor a script");
        }
        String json = json(updated);
        if (parse(json).equals(old.source())) {
            return new UpdateResponse(d.name, old.id(), old.seqNo(), PRIMARY_TERM, DocWriteResponse.Result.NOOP);
        }
        Doc doc = d.put(old.id(), json);
        return new UpdateResponse(d.name, doc.id(), doc.seqNo(), PRIMARY_TERM, DocWriteResponse.Result.UPDATED);
    }

    /** Deletes a document; a missing one answers NOT_FOUND (not a failure) unless a seqNo check was asked for. */
    public synchronized DeleteResponse delete(DeleteRequest request) {
        IndexData d = writeTarget(request.index(), false);
        Doc old = d.docs.get(request.id());
        checkSeqNo(d, request.id(), old, request.ifSeqNo(), request.ifPrimaryTerm());
        if (old == null) {
            return new DeleteResponse(d.name, request.id(), IndexRequest.UNASSIGNED_SEQ_NO, 0L, DocWriteResponse.Result.NOT_FOUND);
        }
        d.docs.remove(old.id());
        return new DeleteResponse(d.name, old.id(), ++d.seqNo, PRIMARY_TERM, DocWriteResponse.Result.DELETED);
    }

    /** Runs the items in order; each failure is reported on its item with the status its exception maps to. */
    public synchronized BulkResponse bulk(BulkRequest request) {
        List<DocWriteRequest> items = request.requests();
        BulkItemResponse[] out = new BulkItemResponse[items.size()];
        for (int i = 0; i < out.length; i++) {
            DocWriteRequest item = items.get(i);
            try {
                DocWriteResponse response = item instanceof IndexRequest ir ? index(ir)
                    : item instanceof UpdateRequest ur ? update(ur)
                    : delete((DeleteRequest) item);
                out[i] = BulkItemResponse.success(response);
            } catch (RuntimeException e) {
                out[i] = BulkItemResponse.failure(new BulkItemResponse.Failure(item.index(), item.id(), e, RestChannel.statusOf(e)));
            }
        }
        return new BulkResponse(out);
    }

    // ── search ──────────────────────────────────────────────────────────

    /** Evaluates the query over the resolved indices, sorts (missing values last), pages and filters the source. */
    public synchronized SearchResponse search(SearchRequest request) {
        SearchSourceBuilder source = request.source() != null ? request.source() : new SearchSourceBuilder();
        List<Queries.Hit> matches = match(resolve(request.indices(), request.indicesOptions()), source.query());
        sort(matches, source.sorts());
        int from = Math.min(Math.max(0, source.from()), matches.size());
        int size = source.size() < 0 ? 10 : source.size();
        // This stub accepts any from and size. OpenSearch rejects a request whose from plus size
        // passes the index's max_result_window, which defaults to 10,000.
        List<Queries.Hit> page = matches.subList(from, (int) Math.min((long) from + size, matches.size()));
        SearchHit[] hits = new SearchHit[page.size()];
        for (int i = 0; i < hits.length; i++) {
            Queries.Hit h = page.get(i);
            Map<String, Object> src = source.fetchSource()
                ? Queries.filterSource(parse(h.doc().json()), "", source.includes().length == 0,
                    source.includes(), source.excludes())
                : null;
            hits[i] = new SearchHit(h.index(), h.doc().id(), h.score(), src, h.doc().seqNo(), PRIMARY_TERM);
        }
        // The total reported here is always the exact number of matches. OpenSearch by default
        // counts exactly only up to 10,000 hits and then reports that figure as a lower bound.
        return new SearchResponse(new SearchHits(hits, new TotalHits(matches.size())));
    }

    /** Deletes the documents the query matches, at most {@code maxDocs} when set. */
    public synchronized BulkByScrollResponse deleteByQuery(DeleteByQueryRequest request) {
        if (request.getQuery() == null) {
            throw new IllegalArgumentException("delete-by-query requires a query");
        }
        List<Queries.Hit> matches = match(resolve(request.indices(), request.indicesOptions()), request.getQuery());
        long limit = request.getMaxDocs() < 0 ? Long.MAX_VALUE : request.getMaxDocs();
        long deleted = 0;
        for (Queries.Hit h : matches) {
            if (deleted >= limit) {
                break;
            }
            IndexData d = indices.get(h.index());
            d.docs.remove(h.doc().id());
            d.seqNo++;
            deleted++;
        }
        return new BulkByScrollResponse(deleted);
    }

    private List<Queries.Hit> match(List<IndexData> targets, QueryBuilder query) {
        List<Queries.Candidate> candidates = new ArrayList<>();
        for (IndexData d : targets) {
            for (Doc doc : d.docs.values()) {
                candidates.add(new Queries.Candidate(d.name, doc));
            }
        }
        Map<String, Object> q = query == null ? Map.of("match_all", Map.of()) : Queries.toMap(query);
        Queries eval = new Queries(candidates);
        List<Queries.Hit> hits = new ArrayList<>();
        for (Queries.Candidate c : candidates) {
            Float score = eval.score(q, c);
            if (score != null) {
                hits.add(new Queries.Hit(c.index(), c.doc(), score));
            }
        }
        return hits;
    }

    /** Stable sort: by score descending when no sort is given; {@code _doc} keeps index order. */
    private static void sort(List<Queries.Hit> hits, List<SearchSourceBuilder.Sort> requested) {
        List<SearchSourceBuilder.Sort> sorts = requested.isEmpty()
            ? List.of(new SearchSourceBuilder.Sort("_score", SortOrder.DESC)) : requested;
        Map<Queries.Hit, Object[]> keys = new IdentityHashMap<>();
        for (Queries.Hit h : hits) {
            Object[] k = new Object[sorts.size()];
            for (int i = 0; i < k.length; i++) {
                String field = sorts.get(i).field();
                List<Object> values = "_score".equals(field) ? List.of(h.score()) : Queries.values(h.doc(), field);
                k[i] = values.isEmpty() ? null : Queries.comparable(values.get(0));
            }
            keys.put(h, k);
        }
        Comparator<Queries.Hit> cmp = (a, b) -> {
            for (int i = 0; i < sorts.size(); i++) {
                if ("_doc".equals(sorts.get(i).field())) {
                    continue;
                }
                Object x = keys.get(a)[i];
                Object y = keys.get(b)[i];
                if (x == null || y == null) {
                    if (x != y) {
                        return x == null ? 1 : -1;
                    }
                    continue;
                }
                int c = Queries.compare(x, y);
                if (c != 0) {
                    return sorts.get(i).order() == SortOrder.DESC ? -c : c;
                }
            }
            return 0;
        };
        hits.sort(cmp);
    }

    // ── helpers ─────────────────────────────────────────────────────────

    /**
     * Concrete indices for the expressions (names, aliases, {@code *} patterns; none = all), in order, without
     * duplicates. A missing name or alias fails unless the options ignore unavailable targets. A later
     * {@code -name} or {@code -pattern} removes the indices it matches from those resolved before it.
     */
    private List<IndexData> resolve(String[] expressions, IndicesOptions options) {
        Set<String> names = new LinkedHashSet<>();
        if (expressions == null || expressions.length == 0) {
            names.addAll(indices.keySet());
        } else {
            for (int i = 0; i < expressions.length; i++) {
                String expression = expressions[i];
                if (i > 0 && expression.startsWith("-")) {
                    Pattern excluded = Queries.glob(expression.substring(1));
                    names.removeIf(n -> excluded.matcher(n).matches());
                } else if (expression.contains("*")) {
                    Pattern pattern = Queries.glob(expression);
                    for (IndexData d : indices.values()) {
                        if (pattern.matcher(d.name).matches()
                            || d.aliases.keySet().stream().anyMatch(a -> pattern.matcher(a).matches())) {
                            names.add(d.name);
                        }
                    }
                } else if (indices.containsKey(expression)) {
                    names.add(expression);
                } else {
                    List<IndexData> behind = aliasIndices(expression);
                    if (behind.isEmpty() && !options.ignoreUnavailable()) {
                        throw new IndexNotFoundException(expression);
                    }
                    behind.forEach(d -> names.add(d.name));
                }
            }
        }
        List<IndexData> out = new ArrayList<>(names.size());
        names.forEach(n -> out.add(indices.get(n)));
        return out;
    }

    private List<IndexData> aliasIndices(String alias) {
        List<IndexData> out = new ArrayList<>();
        for (IndexData d : indices.values()) {
            if (d.aliases.containsKey(alias)) {
                out.add(d);
            }
        }
        return out;
    }

    /** The index itself, or the alias's write index (flagged, or its only index); a missing index may be created. */
    private IndexData writeTarget(String name, boolean autoCreate) {
        IndexData d = indices.get(name);
        if (d != null) {
            return d;
        }
        List<IndexData> behind = aliasIndices(name);
        if (!behind.isEmpty()) {
            for (IndexData b : behind) {
                if (Boolean.TRUE.equals(b.aliases.get(name))) {
                    return b;
                }
            }
            if (behind.size() == 1 && !Boolean.FALSE.equals(behind.get(0).aliases.get(name))) {
                return behind.get(0);
            }
            throw new IllegalArgumentException("no write index is defined for alias [" + name + "]");
        }
        if (!autoCreate) {
            throw new IndexNotFoundException(name);
        }
        d = new IndexData(name, null);
        indices.put(name, d);
        return d;
    }

    private static void checkSeqNo(IndexData d, String id, Doc current, long ifSeqNo, long ifPrimaryTerm) {
        if (ifSeqNo == IndexRequest.UNASSIGNED_SEQ_NO) {
            return;
        }
        if (current == null) {
            throw new VersionConflictEngineException(d.name, id, "required seqNo [" + ifSeqNo + "], primary term ["
                + ifPrimaryTerm + "] but no document was found");
        }
        if (current.seqNo() != ifSeqNo || ifPrimaryTerm != PRIMARY_TERM) {
            throw new VersionConflictEngineException(d.name, id, "required seqNo [" + ifSeqNo + "], primary term ["
                + ifPrimaryTerm + "]. current document has seqNo [" + current.seqNo() + "] and primary term ["
                + PRIMARY_TERM + "]");
        }
    }

    /** Runs {@code ctx._source.F += params.P;} and {@code ctx._source.F = params.P;} statements on the source. */
    private static void runScript(Script script, Map<String, Object> source) {
        Map<String, Object> params = script.params() == null ? Map.of() : script.params();
        for (String statement : script.source().split(";")) {
            String s = statement.trim();
            if (s.isEmpty()) {
                continue;
            }
            Matcher m = SCRIPT_STATEMENT.matcher(s);
            if (!m.matches() || !params.containsKey(m.group(3))) {
                throw new IllegalArgumentException("unsupported script statement [" + s + "]");
            }
            Object value = params.get(m.group(3));
            String field = m.group(1);
            if ("=".equals(m.group(2))) {
                source.put(field, value);
            } else if (source.get(field) instanceof Number a && value instanceof Number b) {
                boolean integral = !(a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float);
                source.put(field, integral ? (Object) (a.longValue() + b.longValue()) : (Object) (a.doubleValue() + b.doubleValue()));
            } else {
                throw new IllegalArgumentException("cannot add [" + value + "] to field [" + field + "] = ["
                    + source.get(field) + "]");
            }
        }
    }

    /** Deep merge: nested objects merge, everything else is replaced. */
    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> target, Map<String, Object> patch) {
        for (Map.Entry<String, Object> e : patch.entrySet()) {
            if (target.get(e.getKey()) instanceof Map<?, ?> t && e.getValue() instanceof Map<?, ?> p) {
                merge((Map<String, Object>) t, (Map<String, Object>) p);
            } else {
                target.put(e.getKey(), e.getValue());
            }
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> parse(String json) {
        try {
            return MAPPER.readValue(json, LinkedHashMap.class);
        } catch (IOException e) {
            throw new IllegalArgumentException("failed to parse JSON: " + e.getMessage(), e);
        }
    }

    private static String json(Map<String, Object> map) {
        try {
            return MAPPER.writeValueAsString(map);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
