/*
 * Persists learn-job state and per-org daily call counters as documents in one dedicated index,
 * created on demand, using blocking client calls with a 30-second timeout. Job writes go through
 * write. The first write uses CREATE, and later ones pass the sequence number and primary term
 * returned by get, create or a previous replace, so a writer holding a stale copy gets a Conflict
 * instead of overwriting newer state. Budget changes read the counter, compute the new value and
 * write it back under the same check, re-reading and retrying when another writer got there first.
 * Every request runs with the thread context stashed, and the context is restored afterwards.
 */
package io.obronor.memory.service;

import io.obronor.memory.index.MemoryIndices;
import io.skylite.ResourceAlreadyExistsException;
import io.skylite.SkyliteExceptionsHelper;
import io.skylite.common.unit.TimeValue;
import io.skylite.core.action.DocWriteRequest;
import io.skylite.core.action.WriteRequest;
import io.skylite.core.action.admin.indices.create.CreateIndexRequest;
import io.skylite.core.action.get.GetRequest;
import io.skylite.core.action.get.GetResponse;
import io.skylite.core.action.index.IndexRequest;
import io.skylite.core.action.index.IndexResponse;
import io.skylite.core.client.Client;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.common.concurrent.ThreadContext;
import io.skylite.core.index.engine.VersionConflictEngineException;
import io.skylite.core.settings.Settings;
import io.skylite.core.xcontent.MediaTypeRegistry;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.memory.curate.OpParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Durable learn-job store — learn jobs and the per-org daily model-call budget.
 *
 * <p>Both live in the single-shard {@code .plugins-memory-learn} index. Documents discriminate by
 * {@code kind}: {@code "job"} holds the full state under {@code body} (verbatim JSON,
 * {@code index:false} — never analyzed) with the flat fields duplicated for indexed filtering;
 * {@code "budget"} documents (ids prefixed {@code lb-}) are call counters whose updates are guarded
 * by optimistic concurrency, so concurrent learns never double-spend the shared day budget.
 */
public final class LearnJobStore {

    private static final String INDEX = MemoryIndices.LEARN_INDEX;
    /**
     * Only the flat fields are indexed for filtering. body is stored as text with indexing
     * disabled, so it comes back in the source but cannot be searched.
     */
    private static final String MAPPING =
        "{\"properties\":{\"kind\":{\"type\":\"keyword\"},\"org\":{\"type\":\"keyword\"},\"user\":{\"type\":\"keyword\"},"
            + "\"job_id\":{\"type\":\"keyword\"},\"status\":{\"type\":\"keyword\"},\"day\":{\"type\":\"keyword\"},"
            + "\"calls\":{\"type\":\"long\"},\"updated\":{\"type\":\"long\"},"
            + "\"body\":{\"type\":\"text\",\"index\":false}}}";
    /**
     * Bounds every actionGet; a slower answer surfaces as an exception from that call.
     */
    private static final TimeValue TIMEOUT = TimeValue.timeValueSeconds(30);

    private final Client client;
    private final ClusterService clusterService;
    /**
     * Read on each write, so the refresh policy can change without rebuilding the store.
     */
    private final Supplier<WriteRequest.RefreshPolicy> refreshPolicy;

    /** The parsed job map plus the OCC token to pass back to {@link #replace}. */
    public record Stored(Map<String, Object> state, long seqNo, long primaryTerm) {}

    /** The CAS pre-image changed — a concurrent writer won. */
    public static final class Conflict extends RuntimeException {
        /**
         * Package-private, so only code in this package raises it; the budget path passes a null
         * cause.
         */
        Conflict(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public LearnJobStore(Client client, ClusterService clusterService, Supplier<WriteRequest.RefreshPolicy> refreshPolicy) {
        this.client = client;
        this.clusterService = clusterService;
        this.refreshPolicy = refreshPolicy;
    }

    /** The document id of a job — org+user+job scope, hashed (principals are text). */
    public static String key(String org, String user, String jobId) {
        try {
            // Fields are joined with NUL separators, so ('ab','c') and ('a','bc') hash different
            // inputs. A null user hashes as the empty string.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update((org + "\0" + (user == null ? "" : user) + "\0" + jobId).getBytes(StandardCharsets.UTF_8));
            // The 64-char hex digest is cut to 40 chars (160 bits), giving ids made of lj-
            // followed by 40 hex characters.
            return "lj-" + HexFormat.of().formatHex(md.digest()).substring(0, 40);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }

    /** The job, or null when none is stored. */
    public Stored get(String key) {
        // Before the index exists nothing can be stored, so this answers null without sending a
        // request.
        if (clusterService.state().getMetadata().hasIndex(INDEX) == false)
            return null;
        // Stashing runs the request with a clean thread context, and the try-with-resources
        // restores the caller's context on exit.
        try (ThreadContext.StoredContext ignore = client.threadPool().getThreadContext().stashContext()) {
            // A realtime get sees the latest write even before a refresh, so a job just replaced
            // is read back at once.
            GetResponse r = client.get(new GetRequest(INDEX, key).realtime(true)).actionGet(TIMEOUT);
            // A budget counter document has no body, so a key pointing at one reads as no job.
            if (r.isExists() == false || r.getSourceAsMap().get("body") == null)
                return null;
            // The seqNo and primaryTerm returned here are the token a later replace must pass
            // back.
            return new Stored(
                OpParser.parseObject(String.valueOf(r.getSourceAsMap().get("body"))),
                r.getSeqNo(),
                r.getPrimaryTerm()
            );
        }
    }

    /** First write of a job (CREATE op-type — {@link Conflict} if a concurrent creator beat us). */
    public Stored create(String key, Map<String, Object> state) {
        // Only create ensures the index; replace relies on an earlier create having made it.
        ensureIndex();
        return write(key, state, null);
    }

    /** CAS-guarded overwrite under pre-image {@code prev}; throws {@link Conflict} on a lost race. */
    public Stored replace(String key, Map<String, Object> state, Stored prev) {
        return write(key, state, prev);
    }

    private Stored write(String key, Map<String, Object> state, Stored prev) {
        IndexRequest req = new IndexRequest(INDEX).id(key).source(doc("job", state)).setRefreshPolicy(refreshPolicy.get());
        // CREATE fails when the id already exists, and the seqNo/primaryTerm pair fails when the
        // document changed since prev was read. Both surface as a version conflict.
        if (prev == null)
            req.opType(DocWriteRequest.OpType.CREATE);
        else
            req.setIfSeqNo(prev.seqNo()).setIfPrimaryTerm(prev.primaryTerm());
        try (ThreadContext.StoredContext ignore = client.threadPool().getThreadContext().stashContext()) {
            IndexResponse r = client.index(req).actionGet(TIMEOUT);
            // The new seqNo and primaryTerm become the pre-image for the next replace, so a caller
            // chains writes by passing each returned Stored on.
            return new Stored(state, r.getSeqNo(), r.getPrimaryTerm());
        } catch (Exception e) {
            // Only a version conflict becomes Conflict; timeouts and other failures are rethrown
            // unchanged.
            if (SkyliteExceptionsHelper.unwrapCause(e)instanceof VersionConflictEngineException)
                throw new Conflict("learn job [" + key + "] changed concurrently", e);
            throw e;
        }
    }

    /**
     * Atomically reserves {@code n} calls against the {@code org}'s per-day budget: increments the
     * org/day budget counter under CAS, retrying on contention, and fails (returns false) when the
     * increment would exceed {@code limit}. Concurrent learns share one counter, so the day budget
     * holds across all threads and nodes.
     */
    public boolean reserve(String org, String day, int n, long limit) {
        return adjust(org, day, n, limit);
    }

    /** Returns {@code n} unused reserved calls to the day budget. */
    public void release(String org, String day, int n) {
        // Zero or negative counts are ignored. The negative delta with an unlimited ceiling means
        // a release is never refused.
        if (n > 0)
            adjust(org, day, -n, Long.MAX_VALUE);
    }

    /** The calls charged so far against {@code org}'s {@code day} budget. */
    public long spent(String org, String day) {
        // With no index, nothing was ever reserved, so the spend is zero.
        if (clusterService.state().getMetadata().hasIndex(INDEX) == false)
            return 0L;
        try (ThreadContext.StoredContext ignore = client.threadPool().getThreadContext().stashContext()) {
            GetResponse r = client.get(new GetRequest(INDEX, budgetKey(org, day)).realtime(true)).actionGet(TIMEOUT);
            // A missing document, or a calls field that is not a number, counts as zero.
            return r.isExists() && r.getSourceAsMap().get("calls") instanceof Number n ? n.longValue() : 0L;
        }
    }

    private boolean adjust(String org, String day, int n, long limit) {
        // Runs before the first read, so the CREATE write below has an index to land in.
        ensureIndex();
        String id = budgetKey(org, day);
        // Each attempt re-reads the counter, so a lost race costs one round trip. After 20 lost
        // races the call gives up with Conflict.
        for (int attempt = 0; attempt < 20; attempt++) {
            try (ThreadContext.StoredContext ignore = client.threadPool().getThreadContext().stashContext()) {
                GetResponse r = client.get(new GetRequest(INDEX, id).realtime(true)).actionGet(TIMEOUT);
                long current = r.isExists() && r.getSourceAsMap().get("calls") instanceof Number num ? num.longValue() : 0L;
                // Clamped at zero, so releasing more than was charged cannot drive the counter
                // negative: current 3 with n -5 stores 0.
                long next = Math.max(0L, current + n);
                // Only increases are checked. For example, current 95 with n 10 and limit 100 gives
                // next 105, so false is returned and nothing is written. n 5 gives exactly 100 and
                // is allowed.
                if (n > 0 && next > limit)
                    return false; // over budget
                Map<String, Object> src = new LinkedHashMap<>();
                src.put("kind", "budget");
                src.put("org", org);
                src.put("day", day);
                src.put("calls", next);
                src.put("updated", System.currentTimeMillis());
                IndexRequest req = new IndexRequest(INDEX).id(id).source(src).setRefreshPolicy(refreshPolicy.get());
                // An existing counter is overwritten only if it is still at the version just read.
                // A missing one uses CREATE, so two first reservations cannot both create it.
                if (r.isExists())
                    req.setIfSeqNo(r.getSeqNo()).setIfPrimaryTerm(r.getPrimaryTerm());
                else
                    req.opType(DocWriteRequest.OpType.CREATE);
                client.index(req).actionGet(TIMEOUT);
                return true;
            } catch (Exception e) {
                Throwable cause = SkyliteExceptionsHelper.unwrapCause(e);
                if (cause instanceof VersionConflictEngineException == false)
                    throw e; // a lost CAS race falls through to re-read the counter and retry
            }
        }
        // Reached only after 20 consecutive version conflicts; no cause is attached.
        throw new Conflict("the learn budget of org [" + org + "] is contended; try again", null);
    }

    private static String budgetKey(String org, String day) {
        // Reuses key with an empty user and the day in place of the job id, then swaps the lj-
        // prefix for lb-. Budget ids therefore never equal job ids, even for the same hash input.
        return "lb-" + key(org, null, day).substring(3); // key() only hashes — reuse without user scope
    }

    private static Map<String, Object> doc(String kind, Map<String, Object> state) {
        Map<String, Object> src = new LinkedHashMap<>();
        src.put("kind", kind);
        // The flat fields are copied out of state for indexed filtering; missing entries are
        // stored as null.
        src.put("org", state.get("org"));
        src.put("user", state.get("user"));
        src.put("job_id", state.get("job_id"));
        src.put("status", state.get("status"));
        // Wall-clock millis at write time, not a value taken from state.
        src.put("updated", System.currentTimeMillis());
        src.put("body", json(state));
        return src;
    }

    static String json(Map<String, Object> state) {
        try (XContentBuilder b = MediaTypeRegistry.JSON.contentBuilder()) {
            // Serializes the whole state map. An IOException is rethrown unchecked, so callers
            // need no throws clause.
            b.map(state);
            return b.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void ensureIndex() {
        // Checks cluster metadata first, so the usual case issues no request.
        if (clusterService.state().getMetadata().hasIndex(INDEX))
            return;
        CreateIndexRequest req = new CreateIndexRequest(INDEX).mapping(MAPPING, MediaTypeRegistry.JSON)
            .settings(Settings.builder().put("index.number_of_shards", 1).put("index.auto_expand_replicas", "0-1").build());
        try (ThreadContext.StoredContext ignore = client.threadPool().getThreadContext().stashContext()) {
            client.admin().indices().create(req).actionGet(TIMEOUT);
        } catch (Exception e) {
            if (SkyliteExceptionsHelper.unwrapCause(e)instanceof ResourceAlreadyExistsException == false) // a racing node created it first
                throw e;
        }
    }
}
