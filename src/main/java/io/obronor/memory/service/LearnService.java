/*
 * Learning jobs are claimed by start through claim, answered early unless the caller waits, then
 * run on the calling thread by run, which plans windows and drives processWindow for each in key
 * order. All progress lives in one mutable state map per job. persist writes it with a version
 * check after each step, and render turns it into the response. The windows list and per-window
 * ledger inside it are copied into mutable form before each edit. A window goes through
 * extraction, budget reservation, model batches, the observation ledger and rollups, rollup
 * writes, then curation in chunks of 200, and finally the changes log and the audit. Stop and
 * StageFailure unwind a run to a final status, while the running map and busy counter record and
 * bound what this node owns.
 */
package io.obronor.memory.service;

import io.skylite.SkyliteStatusException;
import io.skylite.common.Randomness;
import io.skylite.common.action.ActionListener;
import io.skylite.common.unit.TimeValue;
import io.skylite.common.util.concurrent.SkyliteRejectedExecutionException;
import io.skylite.core.action.support.PlainActionFuture;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.rest.RestStatus;
import io.skylite.memory.curate.AppliedChange;
import io.skylite.memory.curate.CurateOp;
import io.skylite.memory.curate.CurateProfile;
import io.skylite.memory.curate.Decision;
import io.skylite.memory.curate.FactText;
import io.skylite.memory.curate.HeldMemory;
import io.skylite.memory.curate.ReasonCode;
import io.skylite.memory.curate.Reconciler;
import io.skylite.memory.learn.Extraction;
import io.skylite.memory.learn.LearnDocument;
import io.skylite.memory.learn.LearnProfile;
import io.skylite.memory.learn.LearnPrompts;
import io.skylite.memory.learn.Ledger;
import io.skylite.memory.learn.Observation;
import io.skylite.memory.learn.PrivacyFilter;
import io.skylite.memory.learn.RollupPlan;
import io.skylite.memory.learn.Rollups;
import io.skylite.memory.learn.Windows;
import io.skylite.memory.model.AuditOp;
import io.skylite.memory.model.MemoryScope;
import io.skylite.memory.provider.LlmProvider;
import io.skylite.memory.transport.MemoryCurateRequest;
import io.skylite.memory.transport.MemoryCurateResponse;
import io.skylite.memory.transport.MemoryLearnRequest;
import io.skylite.memory.transport.MemoryLearnResponse;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// Resumable memory learning. Documents are planned into windows (see Windows); each window is read
// by the model or taken from the facts and observations its documents already carry, set against
// what is already held, and written through CurateService.
//
// The job is checkpointed in LearnJobStore after every step. A later run with the same job_id
// resumes it and skips every finished window whose documents are unchanged. The checkpoint is
// version-checked, so two runs of one job cannot both proceed, and a window's model calls are
// reserved against the organization's daily budget before the model is called.
//
// AUDIT. The process logs carry ids, names, counts and codes; per-window details, including the
// text of changed memories, go to the audit stream.
public final class LearnService {

    /**
     * A named logger kept apart from the class logger: run and recordWindow write job and window
     * summary lines to it, while warnings and debug lines go to logger.
     */
    private static final Logger AUDIT = LogManager.getLogger("io.obronor.memory.audit");
    private static final Logger logger = LogManager.getLogger(LearnService.class);

    // Model calls reserved per window for consolidation, on top of the extraction batches.
    static final int CONSOLIDATION_CALLS = 2;
    // Recent machine-made changes kept in the job record for review.
    static final int MAX_CHANGES = 500;

    /**
     * Bounds each model call attempt and each curate call, since curation may itself call the
     * model.
     */
    private static final TimeValue MODEL_TIMEOUT = TimeValue.timeValueSeconds(180);
    /**
     * Bounds profile resolution, the readiness wait, held-memory reads and every remember, refresh
     * and forget.
     */
    private static final TimeValue WRITE_TIMEOUT = TimeValue.timeValueSeconds(60);

    /** Runtime limits, read from the supplier each time they are needed. */
    public record Limits(int maxCallsPerJob, long maxCallsPerOrgPerDay, int maxRunningPerNode,
                         TimeValue heartbeatTimeout, int maxDocuments) {}

    // Internal stop: ends the run with a definite status rather than a failure.
    private static final class Stop extends RuntimeException {
        /**
         * The final job status, such as paused, cancelled or taken_over; run copies it into the
         * state unchanged.
         */
        final String status;
        final String message;
        Stop(String status, String message) {
            // No stack trace and no suppression: a Stop is control flow that run catches, so it
            // carries only the status as its message.
            super(status, null, false, false);
            this.status = status;
            this.message = message;
        }
    }

    // Internal failure: the run failed at a stage, recorded by stage and exception class only.
    private static final class StageFailure extends RuntimeException {
        /**
         * Where the run failed, such as write, refresh, forget, checkpoint, model or a consolidate
         * window stage; run records it in place of its own current stage.
         */
        final String stage;
        final String kind;
        StageFailure(String stage, Throwable cause) {
            super(stage, cause, false, false);
            this.stage = stage;
            // Only the simple class name is kept, so no exception message reaches the job record
            // or the log; a null cause becomes unknown.
            this.kind = cause == null ? "unknown" : cause.getClass().getSimpleName();
        }
    }

    // One claimed run. This node owns it for as long as `stored` still names this node.
    private static final class Job {
        /**
         * Store key built from organization, user and job id; the same key indexes the running
         * map.
         */
        final String key;
        final String jobId;
        final MemoryScope scope;
        final String org;
        final CurateProfile profile;
        final LearnProfile learn;
        final PrivacyFilter privacy;
        final LlmProvider model;
        final MemoryLearnRequest request;
        final String referenceDate;
        final boolean dryRun;
        /**
         * Set by cancel on this node, or by persist when another writer marked cancel_requested;
         * checkCancel reads it before each window and each batch.
         */
        final AtomicBoolean cancel = new AtomicBoolean();
        /**
         * The job's whole record, shared by every step; persist writes this same map, so each put
         * becomes durable at the next checkpoint.
         */
        final Map<String, Object> state;
        /**
         * The last version written or read; persist passes it to replace, so a write lands only if
         * nobody else wrote in between.
         */
        LearnJobStore.Stored stored;
        /**
         * Model calls charged across all runs of this job, seeded from the stored calls value when
         * a job is resumed.
         */
        int calls;
        /**
         * Set once in claim from learnCallLimit; processWindow pauses rather than start a window
         * that would pass it.
         */
        int callLimit;

        Job(String key, String jobId, MemoryScope scope, String org, CurateProfile profile,
            LlmProvider model, MemoryLearnRequest request, String referenceDate,
            Map<String, Object> state) {
            this.key = key;
            this.jobId = jobId;
            this.scope = scope;
            this.org = org;
            this.profile = profile;
            this.learn = profile.learn();
            // Built from the profile's privacy drop setting; it filters extracted work and redacts
            // text before it goes to the model.
            this.privacy = new PrivacyFilter(learn.privacyDrop(), CompliancePrivacy.INSTANCE);
            this.model = model;
            this.request = request;
            this.referenceDate = referenceDate;
            // Fixed at claim time; claim refuses to resume a record whose dry_run differs, so a
            // job never mixes dry and real windows.
            this.dryRun = request.dryRun();
            this.state = state;
        }
    }

    private final MemoryService memoryService;
    private final CurateService curateService;
    private final CurateProfileStore profiles;
    private final ChatModelHolder chatModel;
    private final AuditService audit;
    private final LearnJobStore store;
    private final LearnExtractor extractor;
    private final ClusterService clusterService;
    /**
     * Does the raw remember, refresh and forget writes for rollup operations, separately from the
     * fact curation done through curateService.
     */
    private final CurateService.Writer writer;
    /**
     * Read on every use, so a changed cluster limit applies at the next check.
     */
    private final Supplier<Limits> limits;
    /**
     * Epoch milliseconds; feeds timestamps, the heartbeat check and the UTC day of budget
     * reservations.
     */
    private final LongSupplier clock;

    /**
     * Jobs this node owns, by store key; live consults it for records that name this node, and
     * cancel flags a local run through it directly.
     */
    private final Map<String, Job> running = new ConcurrentHashMap<>();
    /**
     * Jobs claimed or being claimed on this node; claim increments it before checking the limit,
     * and every path out of claim or start decrements it once.
     */
    private final AtomicInteger busy = new AtomicInteger();

    public LearnService(MemoryService memoryService, CurateService curateService,
                        CurateProfileStore profiles, ChatModelHolder chatModel, AuditService audit,
                        LearnJobStore store, LearnExtractor extractor, ClusterService clusterService,
                        CurateService.Writer writer, Supplier<Limits> limits, LongSupplier clock) {
        this.memoryService = memoryService;
        this.curateService = curateService;
        this.profiles = profiles;
        this.chatModel = chatModel;
        this.audit = audit;
        this.store = store;
        this.extractor = extractor;
        this.clusterService = clusterService;
        this.writer = writer;
        this.limits = limits;
        this.clock = clock;
    }

    // ── start / resume ──────────────────────────────────────────────────────────────────────────

    public void start(MemoryScope scope, MemoryLearnRequest request,
                      ActionListener<MemoryLearnResponse> listener) {
        // Any claim failure, whether a forbidden profile, a conflict or a full node, goes to the
        // listener, and nothing runs.
        final Job job;
        try {
            job = claim(scope, request);
        } catch (Exception e) {
            listener.onFailure(e);
            return;
        }
        // Without waiting, the caller gets the freshly claimed record at once, and the run still
        // continues on this thread; with waiting, the caller gets the final record below.
        if (request.waitForCompletion() == false) {
            listener.onResponse(new MemoryLearnResponse(render(job.state, true)));
        }
        try {
            // run records its own failures in the state, so the cleanup and the final response
            // follow even when learning failed.
            run(job);
        } finally {
            // Once the job is removed, live reports false for a record still naming this node, so
            // a later start can resume it; busy frees the slot taken in claim.
            running.remove(job.key);
            busy.decrementAndGet();
        }
        if (request.waitForCompletion()) {
            listener.onResponse(new MemoryLearnResponse(render(job.state, true)));
        }
    }

    // Create the run, or take over the run a stopped node left behind.
    private Job claim(MemoryScope scope, MemoryLearnRequest request) {
        final String org = MemoryStore.orgOf(scope);
        final String asked = request.profile();
        // A caller may ask only for its own organization's profile or the built-in neutral one; a
        // null profile means the organization's own.
        if (asked != null && "neutral".equals(asked) == false && asked.equals(org) == false) {
            throw new SkyliteStatusException(
                "a caller learns under their own organization's profile or [neutral], not [" + asked + "]",
                RestStatus.FORBIDDEN);
        }
        final CurateProfile profile;
        if ("neutral".equals(asked)) {
            profile = CurateProfile.neutral();
        } else {
            // The organization's profile is resolved synchronously, waiting up to WRITE_TIMEOUT; a
            // failure propagates to start's listener.
            final PlainActionFuture<CurateProfile> f = new PlainActionFuture<>();
            profiles.resolve(org, f);
            profile = f.actionGet(WRITE_TIMEOUT);
        }
        final LlmProvider model = chatModel.get();
        // Without a model, a run can still proceed if some work arrives already extracted;
        // otherwise it is refused before anything is stored.
        if (model == null && carriesExtracted(request) == false) {
            throw new IllegalArgumentException(
                "no chat model is configured (plugins.memory.llm.provider): learning from document "
                    + "text needs one. Without a model, learn takes only the facts and observations "
                    + "documents already carry (documents[].facts / .observations, or "
                    + "source.facts_field / observations_field)");
        }

        // A generated id is j followed by the 16 hex digits of a random long; it appears in the
        // response, so the caller can resume by it.
        final String jobId = request.jobId() != null
            ? request.jobId()
            : "j" + HexFormat.of().toHexDigits(Randomness.get().nextLong());
        // The key includes the organization and the user, so the same job id under another user is
        // a separate job.
        final String key = LearnJobStore.key(org, scope.user(), jobId);

        // Increment first, then check, so two concurrent claims cannot both slip through. For
        // example, with maxRunningPerNode 2 and two jobs busy, a third sees 3 and backs out. A
        // setting below 1 still allows one job.
        if (busy.incrementAndGet() > Math.max(1, limits.get().maxRunningPerNode())) {
            busy.decrementAndGet();
            throw new SkyliteRejectedExecutionException(
                "this node is already running its most learn jobs; try again shortly");
        }
        // Tells the finally below whether the slot now belongs to a registered job; any throw
        // before that point returns it.
        boolean claimed = false;
        try {
            final LearnJobStore.Stored existing = store.get(key);
            String referenceDate = request.referenceDate();

            final Map<String, Object> state;
            if (existing != null) {
                final Map<String, Object> was = existing.state();
                // A record that another run still owns is refused; one whose node left the cluster
                // or went quiet is taken over.
                if (live(key, was)) {
                    throw new SkyliteStatusException(
                        "learn job [" + jobId + "] is running", RestStatus.CONFLICT);
                }
                // A missing dry_run counts as false. A resume must keep the mode, because the
                // stored windows and changes were produced under it.
                if (Boolean.TRUE.equals(was.get("dry_run")) != request.dryRun()) {
                    throw new SkyliteStatusException("learn job [" + jobId + "] was "
                        + (request.dryRun() ? "not " : "") + "a dry run; use another job_id",
                        RestStatus.CONFLICT);
                }
                // Copied so that the stored record's map is not edited in place.
                state = new LinkedHashMap<>(was);
                // A reference date given now wins over the stored one; otherwise the earlier run's
                // date is kept, so rollups stay consistent across resumes.
                referenceDate = referenceDate != null
                    ? referenceDate
                    : (was.get("reference_date") instanceof String s ? s : null);
                // Counts how many times this job has been resumed or taken over.
                state.put("resumed", ((Number) state.getOrDefault("resumed", 0)).intValue() + 1);
            } else {
                // A new record starts with empty windows, ledger and changes and zero calls, which
                // is what the later steps expect to read.
                state = new LinkedHashMap<>();
                state.put("job_id", jobId);
                state.put("org", org);
                state.put("user", scope.user());
                state.put("scope", scopeMap(scope));
                state.put("started", Instant.ofEpochMilli(clock.getAsLong()).toString());
                state.put("dry_run", request.dryRun());
                state.put("windows", new ArrayList<Map<String, Object>>());
                state.put("ledger", new LinkedHashMap<String, Object>());
                state.put("calls", 0);
                state.put("changes", new ArrayList<Map<String, Object>>());
            }
            // The default is today's date in UTC from clock, in the ISO form LocalDate.toString
            // gives.
            if (referenceDate == null) {
                referenceDate = LocalDate.ofInstant(Instant.ofEpochMilli(clock.getAsLong()), ZoneOffset.UTC)
                    .toString();
            }
            // These fields are rewritten on every claim, so a resumed job shows the current
            // profile, model and input even if they changed.
            state.put("reference_date", referenceDate);
            state.put("profile", profile.name());
            state.put("model", model == null ? null : model.modelId());
            state.put("via", model == null ? "rules" : "model");
            // Inline input records only its document count; sourced input records kind index plus
            // the source's own description.
            state.put("input", request.documents() != null
                ? Map.of("kind", "inline", "documents", request.documents().size())
                : sourceMap(request));
            state.put("status", "running");
            // Marks this node as the owner; persist treats any other node id here as a takeover,
            // and live uses it to judge liveness.
            state.put("node", clusterService.localNode().getId());
            state.put("updated", clock.getAsLong());
            // A cancel request left on the record from before is cleared, along with the previous
            // run's outcome fields.
            state.put("cancel_requested", false);
            state.remove("message");
            state.remove("error");
            state.remove("finished");
            state.remove("totals");

            final Job job = new Job(key, jobId, scope, org, profile, model, request, referenceDate, state);
            // Calls carry over from earlier runs, so the job budget covers the whole job rather
            // than one run.
            job.calls = ((Number) state.getOrDefault("calls", 0)).intValue();
            job.callLimit = learnCallLimit(limits.get(), job.learn);

            try {
                // Both writes are version-checked: create fails if the key appeared meanwhile,
                // replace fails if the record changed since it was read, so exactly one claimant
                // wins.
                job.stored = existing == null ? store.create(key, state) : store.replace(key, state, existing);
            } catch (LearnJobStore.Conflict c) {
                throw new SkyliteStatusException(
                    "learn job [" + jobId + "] is being started elsewhere", RestStatus.CONFLICT);
            }
            // Registered only after the store write succeeds, so live never sees a local job that
            // has no record.
            running.put(key, job);
            claimed = true;
            return job;
        } finally {
            if (claimed == false) {
                busy.decrementAndGet();
            }
        }
    }

    // The model-call budget for one run: the cluster limit, unless the profile asks for less.
    private static int learnCallLimit(Limits l, LearnProfile learn) {
        // For example, a profile limit of 50 with a cluster limit of 200 gives 50, a profile limit
        // of 500 gives 200, and 0 or a negative value means the cluster's 200.
        return learn.maxCallsPerJob() > 0
            ? Math.min(learn.maxCallsPerJob(), l.maxCallsPerJob())
            : l.maxCallsPerJob();
    }

    // Inline documents can carry facts and observations already extracted: that work runs with no
    // model at all.
    private static boolean carriesExtracted(MemoryLearnRequest r) {
        // For inline documents only their own facts and observations count, and the source fields
        // are not consulted; an empty list gives false.
        if (r.documents() != null) {
            for (LearnDocument d : r.documents()) {
                if (d.facts().isEmpty() == false || d.observations().isEmpty() == false) {
                    return true;
                }
            }
            return false;
        }
        // For a source, naming a facts or observations field is enough; whether documents actually
        // fill those fields is known only once they are read.
        return r.source() != null
            && (r.source().factsField() != null || r.source().observationsField() != null);
    }

    // ── the run ──────────────────────────────────────────────────────────────────────────────────

    private void run(Job job) {
        // Names the current step for a failure record; it becomes window plus the key once windows
        // start.
        String stage = "reading";
        try {
            // Read the input. Inline documents are used as given; sourced ones are read from the
            // source up to the document limit.
            List<LearnDocument> docs;
            if (job.request.documents() != null) {
                docs = job.request.documents();
            } else {
                // A sourced read asks for no more than the lower of the cluster and profile
                // document limits.
                docs = extractor.read(job.request.source(),
                    Math.min(limits.get().maxDocuments(), job.learn.maxDocuments()));
            }
            // The same limit cuts an inline list: with limits 1000 and 300 and 450 documents, the
            // first 300 are kept and the job is marked capped.
            final int max = Math.min(limits.get().maxDocuments(), job.learn.maxDocuments());
            if (docs.size() > max) {
                docs = docs.subList(0, max);
                job.state.put("capped", true);
            }
            // Every planned window gets a state entry holding its document count before any window
            // runs, so status shows the whole plan.
            final List<Windows.Window> windows = Windows.plan(job.learn, docs);
            final List<Map<String, Object>> ws = windowsOf(job);
            for (Windows.Window w : windows) {
                final Map<String, Object> s = window(ws, w.key());
                s.put("documents", w.documents().size());
            }
            job.state.put("documents", docs.size());
            persist(job); // the plan is durable before any learning is charged.

            // Windows run in planned order; any of them can throw to end the run early.
            for (Windows.Window w : windows) {
                stage = "window " + w.key();
                processWindow(job, w);
            }

            job.state.put("status", "done");
            job.state.remove("message");
        } catch (Stop s) {
            job.state.put("status", s.status);
            if (s.message != null) {
                job.state.put("message", s.message);
            }
        } catch (StageFailure f) {
            job.state.put("status", "failed");
            job.state.put("error", Map.of("stage", f.stage, "kind", f.kind));
            logger.warn("memory learn job [{}] failed at [{}]: {}", job.jobId, f.stage, f.kind);
        } catch (Exception e) {
            job.state.put("status", "failed");
            job.state.put("error", Map.of("stage", stage, "kind", e.getClass().getSimpleName()));
            logger.warn("memory learn job [{}] failed at [{}]: {}", job.jobId, stage, e.getClass().getSimpleName());
        }
        // finished, totals and the calls spent are written whatever the outcome.
        job.state.put("finished", Instant.ofEpochMilli(clock.getAsLong()).toString());
        job.state.put("totals", totals(job));
        job.state.put("calls", job.calls);
        // A failed final write, including a Stop thrown from persist on takeover, is logged rather
        // than thrown, so start still cleans up and answers.
        try {
            persist(job);
        } catch (Exception e) {
            logger.warn("memory learn job [{}] could not record its final status: {}", job.jobId, e.getClass().getSimpleName());
        }
        AUDIT.info("memory learn job=[{}] org=[{}] user=[{}] profile=[{}] via=[{}] status=[{}] "
            + "dry_run=[{}] calls=[{}] totals=[{}]",
            job.jobId, job.org, job.scope.user(), job.profile.name(), job.state.get("via"),
            job.state.get("status"), job.dryRun, job.calls, job.state.get("totals"));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> windowsOf(Job job) {
        // Builds a new list of copied maps and puts it back into the state, so stored entries can
        // be edited and the edits reach persist. Maps taken from an earlier call are no longer
        // part of the state afterwards.
        final Object w = job.state.get("windows");
        final List<Map<String, Object>> list = new ArrayList<>();
        if (w instanceof List<?> l) {
            for (Object o : l) {
                if (o instanceof Map<?, ?> m) {
                    list.add(new LinkedHashMap<>((Map<String, Object>) m));
                }
            }
        }
        job.state.put("windows", list);
        return list;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> window(List<Map<String, Object>> ws, String key) {
        // Returns the entry with this key, or adds a pending one.
        for (Map<String, Object> m : ws) {
            if (key.equals(m.get("key"))) {
                return m;
            }
        }
        final Map<String, Object> m = new LinkedHashMap<>();
        m.put("key", key);
        m.put("state", "pending");
        // The list is re-sorted after each addition to keep it in key order, comparing keys as
        // strings, with undated compared as "~", which sorts above every ASCII letter and digit.
        ws.add(m);
        // undated sorts after every dated window.
        ws.sort(Comparator.comparing(x -> "undated".equals(x.get("key")) ? "~" : String.valueOf(x.get("key"))));
        return m;
    }

    /** Learn one window. Idempotent: an already-finished, unchanged window is skipped. */
    private void processWindow(Job job, Windows.Window w) {
        // A fresh mutable window list from the state; win below is the live entry that persist
        // will write.
        final List<Map<String, Object>> ws = windowsOf(job);
        final Map<String, Object> win = window(ws, w.key());
        // The digest stands for the window's documents, so a done window with a matching digest
        // has nothing to redo; a resumed job skips straight to its first pending or changed
        // window.
        if ("done".equals(win.get("state")) && w.digest().equals(win.get("digest"))) {
            return;
        }
        // Cancellation is checked only for windows that have work to do.
        checkCancel(job);
        // A done window whose digest moved is read again, and its facts count as older ones.
        final boolean reread = "done".equals(win.get("state"));
        // Everything from a previous attempt is dropped, counts and state alike, so a
        // half-finished window starts over.
        win.clear();
        win.put("key", w.key());
        win.put("state", "running");
        win.put("digest", w.digest());
        win.put("documents", w.documents().size());

        final Map<String, Integer> refused = new LinkedHashMap<>();
        // ── extract: pre-extracted work from each document, the model for its text ─────────────
        final List<String[]> shown = new ArrayList<>(); // id, date, title, from, text
        final List<Extraction.Proposal> facts = new ArrayList<>();
        final List<Observation> observations = new ArrayList<>();
        int unselected = 0;
        for (LearnDocument d : w.documents()) {
            // A document may both carry extracted work and have text; both are used.
            final boolean preExtracted = d.facts().isEmpty() == false || d.observations().isEmpty() == false;
            if (preExtracted) {
                // Extraction.fromDocument applies the learn profile and the privacy filter; its
                // refusal counts are added in by reason.
                final Extraction.Result own = Extraction.fromDocument(job.learn, job.privacy, d);
                facts.addAll(own.facts());
                observations.addAll(own.observations());
                own.refused().forEach((k, c) -> refused.merge(k, c, Integer::sum));
            }
            // A document with neither text nor encoded content adds nothing further, yet it still
            // counts as selected below.
            if ((d.text() == null || d.text().isBlank())
                && (d.contentBase64() == null || d.contentBase64().isBlank())) {
                continue; // metadata-only: its pre-extracted work (if any) is all there is
            }
            // The profile's selection rule decides from title and text; an unselected document
            // contributes only its pre-extracted work.
            if (job.learn.selects(d.title(), d.text()) == false) {
                unselected++;
                continue;
            }
            if (job.model == null) {
                continue; // without a model, only pre-extracted work is taken
            }
            // Yields readable text or a refusal reason; a refusal is counted as unreadable: plus
            // the reason, and a null text without a reason is dropped silently.
            final LearnExtractor.Text t = extractor.text(d);
            if (t.text() == null) {
                if (t.refusal() != null) {
                    refused.merge("unreadable:" + t.refusal(), 1, Integer::sum);
                }
                continue;
            }
            // With redactInput set, the body, title and sender pass through the privacy filter
            // before they can reach the model.
            final boolean mask = job.learn.redactInput();
            final String body = mask ? job.privacy.redact(t.text()) : t.text();
            final String title = mask ? job.privacy.redact(d.title()) : d.title();
            final String from = mask ? job.privacy.redact(d.from()) : d.from();
            shown.add(new String[] { d.effectiveId(), d.date(), title, from, body });
        }
        // For example, 10 documents with 3 unselected record 7 selected.
        win.put("selected", w.documents().size() - unselected);
        win.put("unselected", unselected);
        // Each batch is one model call; without a model there are no batches.
        final List<List<LearnPrompts.Shown>> batches =
            job.model == null ? List.of() : LearnPrompts.batches(job.learn, shown);
        win.put("batches", batches.size());
        win.put("batches_done", 0);

        // For example, 3 batches with a model reserve 5 calls; without a model nothing is
        // reserved, so no budget can pause the window.
        final int needed = batches.size() + (job.model == null ? 0 : CONSOLIDATION_CALLS);
        // The daily budget is keyed by the UTC day on which the window starts.
        final String day = LocalDate.ofInstant(
            Instant.ofEpochMilli(clock.getAsLong()), ZoneOffset.UTC).toString();
        int spent = 0;
        if (needed > 0) {
            // The job budget is checked first. For example, a limit of 100 with 97 spent and 5
            // needed pauses the job and leaves this window pending for a later resume.
            if (job.calls + needed > job.callLimit) {
                win.put("state", "pending");
                throw new Stop("paused", "the job's model-call budget (" + job.callLimit
                    + ") cannot finish window " + w.key());
            }
            // The organization's daily reservation is taken before any call; when it is refused
            // nothing was reserved, and the window returns to pending.
            if (store.reserve(job.org, day, needed, limits.get().maxCallsPerOrgPerDay()) == false) {
                win.put("state", "pending");
                throw new Stop("paused", "the organization's daily model-call budget cannot finish "
                    + "window " + w.key());
            }
        }
        // From here on the reservation is held, and the finally block returns whatever part of it
        // was not spent.
        try {
        // The running window and its reservation become durable before the first model call.
        persist(job);

        final String system = job.model == null ? null : LearnPrompts.system(job.profile, job.learn);
        // For a window older than the reference date, the profile's older-window note, with
        // {window} replaced by the key, goes into every batch prompt.
        final String note = job.learn.olderNote() != null && Windows.older(w.key(), job.referenceDate)
            ? job.learn.olderNote().replace("{window}", w.key())
            : null;
        int done = 0;
        for (List<LearnPrompts.Shown> batch : batches) {
            checkCancel(job);
            // complete retries transient errors; only a returned reply is charged.
            final String reply = complete(job.model, system, LearnPrompts.input(batch, note));
            spent++;
            job.calls++;
            // Parses one reply against its batch; a malformed reply is counted, and whatever it
            // still yielded is kept.
            final Extraction.Result r = Extraction.fromReply(job.learn, job.privacy, batch, reply);
            if (r.malformed()) {
                refused.merge("malformed_reply", 1, Integer::sum);
            }
            facts.addAll(r.facts());
            observations.addAll(r.observations());
            r.refused().forEach((k, c) -> refused.merge(k, c, Integer::sum));
            done++;
            win.put("batches_done", done);
            job.state.put("calls", job.calls);
            persist(job); // after every call: a crash re-spends at most the call in flight.
        }

        // ── the window's state of the world: stored observations, this window replaced ──────────
        final Map<String, Object> ledgers = ledgers(job);
        // This window's observations, merged, replace whatever it held before, so a re-read window
        // does not count its observations twice.
        ledgers.put(w.key(), Observation.toMaps(Ledger.merge(job.learn, observations)));
        // Every window's stored observations are gathered; entries that do not convert are
        // skipped.
        final List<Observation> all = new ArrayList<>();
        for (Object v : ledgers.values()) {
            if (v instanceof List<?> l) {
                for (Object o : l) {
                    final Observation ob = o instanceof Map<?, ?> m ? Observation.fromMap(m) : null;
                    if (ob != null) {
                        all.add(ob);
                    }
                }
            }
        }
        // The combined list is merged again across windows, and rollups are derived relative to
        // the reference date.
        final List<Observation> ledger = Ledger.merge(job.learn, all);
        final Rollups.Result rollups = Rollups.compute(job.learn, ledger, job.referenceDate);
        // These are the window's own extraction counts, taken before covered facts are removed.
        win.put("observations", observations.size());
        win.put("proposed", facts.size());

        // ── consolidate: covered facts, rollup operations, curation, changes log ───────────────
        final List<HeldMemory> held = readHeld(job);
        // A fact that a rollup already expresses is kept out of curation, counted as covered and
        // noted with the reason for the audit stream.
        final List<Extraction.Proposal> fresh = new ArrayList<>();
        final List<Map<String, Object>> coveredNotes = new ArrayList<>();
        for (Extraction.Proposal p : facts) {
            final String why = RollupPlan.covered(job.learn, rollups, p.text(), p.kind());
            if (why == null) {
                fresh.add(p);
                continue;
            }
            refused.merge("covered", 1, Integer::sum);
            coveredNotes.add(note(job, w.key(), "covered", Map.of("text", p.text(),
                "kind", String.valueOf(p.kind())), why));
        }
        // Plans the rollup memory writes against what is held; the predicate tells the planner
        // which held memories the profile protects.
        final List<RollupPlan.Op> ops = RollupPlan.ops(job.learn, rollups, held,
            m -> Reconciler.isProtected(job.profile, m));
        // Held memories by id, which supply the before text, tags and scope for updates and
        // deletes.
        final Map<String, HeldMemory> byId = new LinkedHashMap<>();
        for (HeldMemory m : held) {
            byId.put(m.id(), m);
        }
        final List<Map<String, Object>> changes = new ArrayList<>();
        // changes is still empty here, so anything counted after it came from applyRollups; a dry
        // run adds entries too, so the refresh runs then as well.
        final int beforeRollups = changes.size();
        applyRollups(job, w.key(), ops, byId, changes);
        if (changes.size() > beforeRollups) {
            refresh(job.scope); // the rollup writes are visible before curation reads them.
        }
        // Counted from the planned ops, so a dry run reports them too.
        win.put("rollups", (int) ops.stream().filter(o -> o.code() == ReasonCode.ROLLUP).count());
        win.put("folded", (int) ops.stream().filter(o -> o.code() == ReasonCode.FOLDED).count());

        // Send the fresh facts to CurateService in chunks: the ordinary ones first, then those that
        // state a change, each pass newest first.
        final Comparator<Extraction.Proposal> newestFirst =
            Comparator.comparing(p -> p.date() == null ? "" : p.date(), Comparator.reverseOrder());
        // hasChange splits facts that state a change from the rest; the second pass is curated
        // only after the first has been applied.
        final List<Extraction.Proposal> regular = new ArrayList<>();
        final List<Extraction.Proposal> corrections = new ArrayList<>();
        for (Extraction.Proposal p : fresh) {
            (FactText.hasChange(job.profile, p.text()) ? corrections : regular).add(p);
        }
        // Dates compare as strings, newest first; a missing date compares as empty and so sorts
        // last.
        regular.sort(newestFirst);
        corrections.sort(newestFirst);

        // Facts count as older when a later dated window is already done or the window is being
        // re-read; curate receives this flag.
        final boolean older = isOlder(ws, w.key()) || reread;
        int learned = 0;
        int curateRefused = 0;
        for (List<Extraction.Proposal> pass : List.of(regular, corrections)) {
            // Chunks of 200: for example, 450 regular facts go as 200, then 200, then 50.
            for (int at = 0; at < pass.size(); at += 200) {
                final List<CurateOp> chunk = pass
                    .subList(at, Math.min(pass.size(), at + 200))
                    .stream().map(Extraction.Proposal::asOp).toList();
                final MemoryCurateResponse r = curate(job, chunk, older);
                // A response that names a model means curation called it, and that call is charged
                // to the job and to this window's reservation.
                if (r.model() != null) {
                    spent++;
                    job.calls++;
                }
                // Every applied change is logged, but deletions do not count as learned.
                for (AppliedChange c : r.applied()) {
                    if (c.op() != CurateOp.Type.DELETE) {
                        learned++;
                    }
                    changes.add(change(w.key(), c, null));
                }
                for (Decision d : r.refused()) {
                    curateRefused++;
                    refused.merge("curate:" + d.refusal().toWire(), 1, Integer::sum);
                }
                // A curate that stopped part-way fails the run; the window is left not done, so a
                // resume processes it again.
                if (r.complete() == false) {
                    // What was applied before the stop is logged now, since a resume holds it.
                    appendChanges(job, changes);
                    throw new StageFailure("consolidate " + w.key(),
                        new IllegalStateException("curate stopped part-way"));
                }
            }
        }
        win.put("learned", learned);
        win.put("curate_refused", curateRefused);
        win.put("refused", refused);

        // ── record: changes log, process log, audit stream ──────────────────────────────────────
        appendChanges(job, changes);
        // recordWindow never throws, so an audit failure cannot fail the window.
        recordWindow(job, w.key(), win, refused, ops, coveredNotes);

        // Only at this point is the window done; with its digest stored, every later run skips it.
        win.put("state", "done");
        win.put("done_at", Instant.ofEpochMilli(clock.getAsLong()).toString());
        job.state.put("calls", job.calls);
        persist(job);
        } finally {
            // For example, with 5 reserved and 3 batches plus one curate call spent, 1 call goes
            // back to the day's budget. This also runs when the window throws.
            if (needed > spent) {
                try {
                    store.release(job.org, day, needed - spent);
                } catch (Exception e) {
                    logger.debug("memory learn: could not return unspent calls: {}", e.getClass().getSimpleName());
                }
            }
        }
    }

    // True when a done, dated window sorts after this one.
    @SuppressWarnings("unchecked")
    private static boolean isOlder(List<Map<String, Object>> ws, String key) {
        // Keys compare as strings, ignoring undated entries and windows not yet done. For example,
        // window b returns true once window c is done.
        for (Map<String, Object> m : ws) {
            final Object k = m.get("key");
            if ("done".equals(m.get("state")) && k instanceof String s
                && "undated".equals(s) == false && s.compareTo(key) > 0) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> ledgers(Job job) {
        // The same copy-and-put-back as windowsOf; each window key maps to its list of observation
        // maps.
        final Object l = job.state.get("ledger");
        final Map<String, Object> m = l instanceof Map<?, ?> map
            ? new LinkedHashMap<>((Map<String, Object>) map) : new LinkedHashMap<>();
        job.state.put("ledger", m);
        return m;
    }

    private List<HeldMemory> readHeld(Job job) {
        // The scope's storage must be ready before held memories are read; each wait is bounded by
        // WRITE_TIMEOUT and throws on failure.
        final PlainActionFuture<Void> ready = new PlainActionFuture<>();
        memoryService.ensureReady(job.scope, ready);
        ready.actionGet(WRITE_TIMEOUT);
        final PlainActionFuture<List<HeldMemory>> f = new PlainActionFuture<>();
        curateService.readHeld(job.scope, job.profile, f);
        return f.actionGet(WRITE_TIMEOUT);
    }

    private MemoryCurateResponse curate(Job job, List<CurateOp> facts, boolean older) {
        final PlainActionFuture<MemoryCurateResponse> f = new PlainActionFuture<>();
        // The request carries the facts, the job's dry-run and older flags and the learn source,
        // with its other fields left null.
        curateService.curate(job.scope,
            new MemoryCurateRequest(job.scope, null, null, facts, null, job.dryRun, older,
                job.learn.source()),
            job.profile, f);
        // MODEL_TIMEOUT applies because curation may call the model.
        return f.actionGet(MODEL_TIMEOUT);
    }

    // One model call, retried up to three times with backoff when the error message reads like
    // throttling, an overload or a server error.
    private String complete(LlmProvider model, String system, String user) {
        // Attempt 0 is the first call, so three retries make at most four calls; retried attempts
        // are not charged.
        for (int attempt = 0; ; attempt++) {
            final PlainActionFuture<String> f = new PlainActionFuture<>();
            model.complete(system, user, f);
            try {
                return f.actionGet(MODEL_TIMEOUT);
            } catch (Exception e) {
                final String m = String.valueOf(e.getMessage()).toLowerCase(Locale.ROOT);
                // Matched against the lower-cased message as whole words: a message containing 503
                // or rate limited is retried, while one with only 400 fails at once. A null
                // message reads as null and fails.
                final boolean retryable = m.matches("(?s).*\\b(429|500|502|503|529|throttl\\w*|overloaded|rate limit\\w*)\\b.*");
                if (retryable == false || attempt >= 3) {
                    throw new StageFailure("model", e);
                }
                try {
                    // The backoff doubles each time: 500, then 1000, then 2000 ms.
                    Thread.sleep(500L << attempt);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    // An interrupt during the wait ends the run as cancelled and keeps the
                    // thread's interrupt flag set.
                    throw new Stop("cancelled", "interrupted");
                }
            }
        }
    }

    // ── applying rollup operations ───────────────────────────────────────────────────────────────

    private void applyRollups(Job job, String window, List<RollupPlan.Op> ops,
                              Map<String, HeldMemory> byId, List<Map<String, Object>> changes) {
        // Each op carries one reason code, which goes into its change entry.
        for (RollupPlan.Op op : ops) {
            final List<ReasonCode> codes = List.of(op.code());
            // A dry run records each op as a change, using the held text as the before value, and
            // writes nothing.
            if (job.dryRun) {
                final HeldMemory was = op.id() == null ? null : byId.get(op.id());
                changes.add(change(window, new AppliedChange(op.op(), op.id(), op.id(),
                    was == null ? null : was.text(), op.text(), op.kind(), false, codes), op.topic()));
                continue;
            }
            switch (op.op()) {
                case ADD -> {
                    // A new rollup memory is pinned when the profile pins its kind; its tags
                    // record the kind, the learn source, the pinning and the topic.
                    final boolean pinned = job.profile.pinnedKinds().contains(op.kind());
                    final Map<String, String> tags = new LinkedHashMap<>();
                    tags.put("kind", op.kind());
                    tags.put("source", job.learn.source());
                    tags.put("pinned", Boolean.toString(pinned));
                    tags.put("topic", op.topic());
                    final String id = remember(job.scope, op.text(), pinned, tags);
                    changes.add(change(window, new AppliedChange(CurateOp.Type.ADD, id, null, null,
                        op.text(), op.kind(), pinned, codes), op.topic()));
                }
                case UPDATE -> {
                    final HeldMemory was = byId.get(op.id());
                    final MemoryScope where = CurateApplier.writeScope(job.scope, was);
                    // An update keeps the held memory's tags, source and pinning, then overwrites
                    // the kind, pinned and topic tags.
                    final boolean pinned = job.profile.pinnedKinds().contains(op.kind()) || was.pinned();
                    final Map<String, String> tags = new LinkedHashMap<>(was.tags());
                    tags.put("kind", op.kind());
                    tags.put("source", was.source() != null ? was.source() : job.learn.source());
                    tags.put("pinned", Boolean.toString(pinned));
                    tags.put("topic", op.topic());
                    // The new text is written first, in the held memory's write scope, and the old
                    // memory is forgotten only when the id changed, so a failed write leaves the
                    // held memory in place.
                    final String id = remember(where, op.text(), pinned, tags);
                    if (id.equals(was.id()) == false) {
                        forget(where, was.id());
                    }
                    changes.add(change(window, new AppliedChange(CurateOp.Type.UPDATE, id, was.id(),
                        was.text(), op.text(), op.kind(), pinned, codes), op.topic()));
                }
                case DELETE -> {
                    final HeldMemory was = byId.get(op.id());
                    // The deletion is logged with the held text as its before value.
                    forget(CurateApplier.writeScope(job.scope, was), was.id());
                    changes.add(change(window, new AppliedChange(CurateOp.Type.DELETE, was.id(),
                        null, was.text(), null, null, was.pinned(), codes), op.topic()));
                }
                default -> {
                }
            }
        }
    }

    private String remember(MemoryScope scope, String text, boolean pinned, Map<String, String> tags) {
        final PlainActionFuture<String> f = new PlainActionFuture<>();
        writer.remember(scope, text, pinned, tags, f);
        try {
            // A failed or timed-out write becomes StageFailure write, so the run records write as
            // the stage rather than the window.
            return f.actionGet(WRITE_TIMEOUT);
        } catch (Exception e) {
            throw new StageFailure("write", e);
        }
    }

    private void refresh(MemoryScope scope) {
        final PlainActionFuture<Void> f = new PlainActionFuture<>();
        writer.refresh(scope, f);
        try {
            // Failure here is recorded as the refresh stage.
            f.actionGet(WRITE_TIMEOUT);
        } catch (Exception e) {
            throw new StageFailure("refresh", e);
        }
    }

    private void forget(MemoryScope scope, String id) {
        final PlainActionFuture<Long> f = new PlainActionFuture<>();
        writer.forget(scope, id, f);
        try {
            // Failure here is recorded as the forget stage.
            f.actionGet(WRITE_TIMEOUT);
        } catch (Exception e) {
            throw new StageFailure("forget", e);
        }
    }

    // ── checkpointing ────────────────────────────────────────────────────────────────────────────

    private void persist(Job job) {
        // This timestamp doubles as the heartbeat that live checks.
        job.state.put("updated", clock.getAsLong());
        // Up to five version-checked writes; after each conflict, the current record decides
        // whether to stop, note a cancel, or write again on top of its version.
        for (int attempt = 0; attempt < 5; attempt++) {
            try {
                job.stored = store.replace(job.key, job.state, job.stored);
                return;
            } catch (LearnJobStore.Conflict c) {
                final LearnJobStore.Stored now = store.get(job.key);
                if (now == null) {
                    // A record deleted out from under the run cancels it.
                    throw new Stop("cancelled", "the job's record was removed");
                }
                final Object node = now.state().get("node");
                // Another node's id means that node took over; this run stops without writing.
                if (node != null && node.equals(clusterService.localNode().getId()) == false) {
                    throw new Stop("taken_over", "another node resumed this job");
                }
                // A cancel written by cancel is copied into this job's state so the next write
                // keeps it, and the flag stops the run at the next checkCancel.
                if (Boolean.TRUE.equals(now.state().get("cancel_requested"))) {
                    job.cancel.set(true);
                    job.state.put("cancel_requested", true);
                }
                // Adopting the current version makes the next replace overwrite it with this job's
                // state.
                job.stored = now;
            }
        }
        // Five conflicts in a row fail the run at the checkpoint stage.
        throw new StageFailure("checkpoint", new IllegalStateException("the job record kept changing"));
    }

    private void checkCancel(Job job) {
        // An interrupted thread counts as cancelled as well.
        if (job.cancel.get() || Thread.currentThread().isInterrupted()) {
            throw new Stop("cancelled", null);
        }
    }

    // A job is live while it says running and either this node holds it in memory, or its node is
    // still in the cluster and has written within the heartbeat timeout.
    private boolean live(String key, Map<String, Object> state) {
        // Only a record that says running can be live; done, failed, paused and cancelled records
        // never are.
        if ("running".equals(state.get("status")) == false) {
            return false;
        }
        final Object node = state.get("node");
        final String local = clusterService.localNode().getId();
        // For this node the in-memory map decides, so a record left running by an earlier process
        // on this node is not live.
        if (local.equals(node)) {
            return running.containsKey(key);
        }
        // A node that is no longer in the cluster cannot still be running the job.
        if (node == null || clusterService.state().nodes().nodeExists(String.valueOf(node)) == false) {
            return false;
        }
        // For example, with a 60 s heartbeat timeout and the last write 90 s ago, the job is not
        // live and can be resumed. A missing timestamp counts as epoch 0.
        final long updated = state.get("updated") instanceof Number n ? n.longValue() : 0L;
        return clock.getAsLong() - updated < limits.get().heartbeatTimeout().millis();
    }

    // ── status / cancel ──────────────────────────────────────────────────────────────────────────

    public void status(MemoryScope scope, String jobId, ActionListener<MemoryLearnResponse> listener) {
        try {
            // The key includes the caller's organization and user, so only the caller's own jobs
            // are found.
            final String key = LearnJobStore.key(MemoryStore.orgOf(scope), scope.user(), jobId);
            final LearnJobStore.Stored s = store.get(key);
            if (s == null) {
                listener.onFailure(new SkyliteStatusException(
                    "no learn job [" + jobId + "] for this caller", RestStatus.NOT_FOUND));
                return;
            }
            // render reports interrupted when the record says running but no owner is live.
            listener.onResponse(new MemoryLearnResponse(render(s.state(), live(key, s.state()))));
        } catch (Exception e) {
            listener.onFailure(e);
        }
    }

    public void cancel(MemoryScope scope, String jobId, ActionListener<MemoryLearnResponse> listener) {
        try {
            final String key = LearnJobStore.key(MemoryStore.orgOf(scope), scope.user(), jobId);
            final Job here = running.get(key);
            // A local run is flagged at once; the record is marked as well, so an owner on another
            // node sees the request at its next conflicting checkpoint.
            if (here != null) {
                here.cancel.set(true);
            }
            // Up to ten version-checked attempts to mark the record.
            for (int attempt = 0; attempt < 10; attempt++) {
                final LearnJobStore.Stored s = store.get(key);
                if (s == null) {
                    listener.onFailure(new SkyliteStatusException(
                        "no learn job [" + jobId + "] for this caller", RestStatus.NOT_FOUND));
                    return;
                }
                // A finished, paused or abandoned job is left unchanged.
                if (live(key, s.state()) == false) {
                    // Not running: the record is returned as it is.
                    listener.onResponse(new MemoryLearnResponse(render(s.state(), false)));
                    return;
                }
                final Map<String, Object> next = new LinkedHashMap<>(s.state());
                next.put("cancel_requested", true);
                try {
                    // On a conflict the loop re-reads the record and judges again.
                    store.replace(key, next, s);
                    listener.onResponse(new MemoryLearnResponse(render(next, true)));
                    return;
                } catch (LearnJobStore.Conflict conflict) {
                    // the owner moved it on; re-read and judge again.
                }
            }
            // Ten conflicts in a row report the job as busy.
            listener.onFailure(new SkyliteStatusException(
                "learn job [" + jobId + "] is busy; try again", RestStatus.CONFLICT));
        } catch (Exception e) {
            listener.onFailure(e);
        }
    }

    // ── rendering ────────────────────────────────────────────────────────────────────────────────

    @SuppressWarnings("unchecked")
    static Map<String, Object> render(Map<String, Object> state, boolean live) {
        // The response is a copy: org is dropped and the ledger is reduced to a count.
        final Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : state.entrySet()) {
            if ("ledger".equals(e.getKey())) {
                // For example, a ledger holding lists of 3 and 2 observations shows observations
                // 5.
                int n = 0;
                if (e.getValue() instanceof Map<?, ?> m) {
                    for (Object v : m.values()) {
                        n += v instanceof List<?> l ? l.size() : 0;
                    }
                }
                out.put("observations", n);
                continue;
            }
            if ("org".equals(e.getKey()) == false) {
                out.put(e.getKey(), e.getValue());
            }
        }
        // A record left running with no live owner is shown as interrupted, with directions on how
        // to resume it.
        if ("running".equals(state.get("status")) && live == false) {
            out.put("status", "interrupted");
            out.put("message", "the job stopped with its node; run it again with the same job_id to resume");
        }
        // While a run is still going, totals are derived from the windows recorded so far.
        if (out.containsKey("totals") == false && state.get("windows") instanceof List) {
            out.put("totals", totalsOf((List) state.get("windows")));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> totals(Job job) {
        return totalsOf((List<Map<String, Object>>) job.state.get("windows"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> totalsOf(List<Map<String, Object>> ws) {
        final Map<String, Object> t = new LinkedHashMap<>();
        final String[] fields = { "documents", "selected", "unselected", "batches", "observations",
            "proposed", "rollups", "folded", "learned", "curate_refused" };
        // A missing or non-numeric count adds 0; for example, windows with learned 4 and 2 sum to
        // 6.
        for (String f : fields) {
            long n = 0;
            for (Map<String, Object> w : ws) {
                n += w.get(f) instanceof Number num ? num.longValue() : 0L;
            }
            t.put(f, n);
        }
        // Refusal counts are merged by reason across windows; windows counts every planned entry,
        // and windows_done only the done ones.
        final Map<String, Integer> refused = new LinkedHashMap<>();
        int done = 0;
        for (Map<String, Object> w : ws) {
            if ("done".equals(w.get("state"))) {
                done++;
            }
            if (w.get("refused") instanceof Map<?, ?> m) {
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    refused.merge(String.valueOf(e.getKey()),
                        e.getValue() instanceof Number n ? n.intValue() : 0, Integer::sum);
                }
            }
        }
        t.put("windows", ws.size());
        t.put("windows_done", done);
        t.put("refused", refused);
        return t;
    }

    /**
     * One changes-log entry: absent fields are left out, text holds the new text and before holds
     * the old.
     */
    private static Map<String, Object> change(String window, AppliedChange c, String topic) {
        final Map<String, Object> m = new LinkedHashMap<>();
        m.put("window", window);
        m.put("op", c.op().toWire());
        if (c.id() != null) {
            m.put("id", c.id());
        }
        if (c.replaces() != null) {
            m.put("replaces", c.replaces());
        }
        if (c.after() != null) {
            m.put("text", c.after());
        }
        if (c.before() != null) {
            m.put("before", c.before());
        }
        if (c.kind() != null) {
            m.put("kind", c.kind());
        }
        if (topic != null) {
            m.put("topic", topic);
        }
        // Reason codes are stored in their wire form.
        m.put("rules", c.codes().stream().map(ReasonCode::toWire).toList());
        return m;
    }

    @SuppressWarnings("unchecked")
    private static void appendChanges(Job job, List<Map<String, Object>> changes) {
        List<Map<String, Object>> all = new ArrayList<>();
        if (job.state.get("changes") instanceof List<?> l) {
            all.addAll((List) l);
        }
        all.addAll(changes);
        // Only the newest 500 are kept: for example, 480 stored plus 40 new drops the oldest 20.
        if (all.size() > MAX_CHANGES) {
            all = new ArrayList<>(all.subList(all.size() - MAX_CHANGES, all.size()));
        }
        job.state.put("changes", all);
    }

    /**
     * Builds a covered-fact record for the audit stream: job, window, decision, the proposed fact
     * and the reason RollupPlan.covered gave.
     */
    private static Map<String, Object> note(Job job, String window, String decision,
                                            Map<String, String> proposed, String detail) {
        final Map<String, Object> m = new LinkedHashMap<>();
        m.put("job", job.jobId);
        m.put("window", window);
        m.put("decision", decision);
        m.put("proposed", proposed);
        m.put("detail", detail);
        return m;
    }

    // ── audit ────────────────────────────────────────────────────────────────────────────────────

    private void recordWindow(Job job, String window, Map<String, Object> win,
                              Map<String, Integer> refused, List<RollupPlan.Op> ops,
                              List<Map<String, Object>> covered) {
        // Everything sits in one try, so any failure skips the rest of this window's audit.
        try {
            // the process log carries counts and codes, no memory text.
            final String codes = refused.entrySet().stream()
                .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(","));
            AUDIT.info("memory learn job=[{}] window=[{}] org=[{}] user=[{}] profile=[{}] "
                + "documents=[{}] selected=[{}] batches=[{}] observations=[{}] proposed=[{}] "
                + "rollups=[{}] folded=[{}] learned=[{}] dry_run=[{}] refused=[{}]",
                job.jobId, window, job.org, job.scope.user(), job.profile.name(),
                win.get("documents"), win.get("selected"), win.get("batches"),
                win.get("observations"), win.get("proposed"), win.get("rollups"),
                win.get("folded"), win.get("learned"), job.dryRun, codes);

            // the audit stream gets one summary record for the window, one record per rollup
            // operation and one per covered fact.
            final Map<String, Object> summary = new LinkedHashMap<>();
            summary.put("job", job.jobId);
            summary.put("window", window);
            summary.put("profile", job.profile.name());
            summary.put("via", job.state.get("via"));
            summary.put("dry_run", job.dryRun);
            for (String f : new String[] { "documents", "selected", "unselected", "batches",
                    "observations", "proposed", "rollups", "folded", "learned" }) {
                summary.put(f, win.get(f));
            }
            summary.put("refused", refused);
            final Object learned = win.get("learned");
            // The window summary is recorded with the learned count as its amount.
            audit.record(AuditOp.LEARN, job.scope, null,
                learned instanceof Number n ? n.longValue() : 0L, "ok", LearnJobStore.json(summary));

            for (RollupPlan.Op op : ops) {
                final Map<String, Object> m = new LinkedHashMap<>();
                m.put("job", job.jobId);
                m.put("window", window);
                m.put("op", op.op().toWire());
                if (op.topic() != null) {
                    m.put("topic", op.topic());
                }
                if (op.text() != null) {
                    m.put("after", op.text());
                }
                m.put("rules", List.of(op.code().toWire()));
                m.put("detail", op.why());
                // A rollup op counts as 1, or 0 in a dry run; its id is the held memory's id,
                // which is null for an add.
                audit.record(AuditOp.LEARN, job.scope, op.id(), job.dryRun ? 0L : 1L, "ok",
                    LearnJobStore.json(m));
            }
            for (Map<String, Object> c : covered) {
                final Map<String, Object> m = new LinkedHashMap<>(c);
                m.put("rules", List.of(ReasonCode.COVERED.toWire()));
                // Covered facts are recorded with amount 0 and the covered reason code.
                audit.record(AuditOp.LEARN, job.scope, null, 0L, "ok", LearnJobStore.json(m));
            }
        } catch (Exception e) {
            // Audit failures are logged at debug by exception class only.
            logger.debug("memory learn audit skipped: {}", e.getClass().getSimpleName());
        }
    }

    private static Map<String, Object> scopeMap(MemoryScope s) {
        // Only the scope parts that are set are recorded.
        final Map<String, Object> m = new LinkedHashMap<>();
        if (s.namespace() != null) {
            m.put("namespace", s.namespace());
        }
        if (s.agent() != null) {
            m.put("agent", s.agent());
        }
        if (s.session() != null) {
            m.put("session", s.session());
        }
        return m;
    }

    private static Map<String, Object> sourceMap(MemoryLearnRequest r) {
        final Map<String, Object> m = new LinkedHashMap<>();
        m.put("kind", "index");
        // The source's description is added after kind, so a kind key in it would replace index.
        m.putAll(r.source().describe());
        return m;
    }
}
