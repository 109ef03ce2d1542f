/*
 * Runs the long-term memory re-layout for each org as a series of budgeted, rate-paced passes, and
 * keeps each org's progress in the store between passes. A tick picks the orgs whose alias still
 * spans two indices and hands each to run() in turn, one after another. Each pass goes through
 * pass(), which persists a reservation, re-embeds documents, then settles the count and saves the
 * result. Shared per-node state is limited to the pacers, the per-org busy flags and the tick
 * guard, so two nodes running passes for the same org are not coordinated here.
 */
package io.obronor.memory.service;

import io.obronor.memory.index.MemoryIndices;
import io.obronor.memory.index.MemoryLayout;
import io.skylite.SkyliteStatusException;
import io.skylite.common.action.ActionListener;
import io.skylite.core.cluster.metadata.IndexAbstraction;
import io.skylite.core.cluster.metadata.IndexMetadata;
import io.skylite.core.cluster.metadata.Metadata;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.rest.RestStatus;
import io.skylite.core.settings.ClusterSettings;
import io.skylite.core.settings.Settings;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Drives the long-term memory re-layout of each org, one budgeted pass at a time.
 *
 * <p>{@link #tick()} walks every org whose long-term alias points at two indices
 * with a routed write index and runs one pass for each, in sequence. A pass
 * reserves its embeddings against the org's daily budget and persists that
 * reservation before anything runs, re-embeds up to
 * {@code RELAYOUT_DOCS_PER_PASS} documents paced by the node-wide and the
 * per-org embeddings/second limits, then settles the reservation against what
 * was actually embedded and persists progress. Failed passes back off
 * exponentially; client errors mark the org {@code refused}.
 */
public final class RelayoutService {

    private static final Logger logger = LogManager.getLogger(RelayoutService.class);

    /**
     * Longest re-layout backoff after consecutive failures: half an hour.
     * Exponential growth from the base backoff setting is capped here.
     */
    private static final long MAX_BACKOFF_MILLIS = 30 * 60 * 1000L;

    private final MemoryStore store;
    private final EncoderRegistry encoders;
    private final ClusterService clusterService;
    /**
     * Wall-clock source for day keys, backoff windows and timestamps; the pacers use
     * System.nanoTime instead, so replacing the clock in tests does not change the pacing.
     */
    private final LongSupplier clock;
    /**
     * Enforces the node-wide embeddings/second ceiling across the concurrent
     * per-org passes on this node.
     */
    private final RatePacer nodePacer = new RatePacer();
    /**
     * Enforces each org's embeddings/second ceiling against the live
     * {@code …relayout.max_embeddings_per_second} setting; the effective limit
     * is the min of the two. Local to the node.
     */
    private final Map<String, RatePacer> orgPacers = new ConcurrentHashMap<>();
    // orgs whose pass is running here; two callers for the same org must
    // not both persist reservations off the same daily counter read
    private final Map<String, AtomicBoolean> busy = new ConcurrentHashMap<>();
    /**
     * Set for the whole asynchronous chain of one tick and cleared only by advance() once the list
     * of orgs is finished.
     */
    private final AtomicBoolean ticking = new AtomicBoolean();

    public RelayoutService(
        MemoryStore store,
        EncoderRegistry encoders,
        ClusterService clusterService
    ) {
        // Production wiring uses wall-clock milliseconds, which the day key and backoff arithmetic
        // assume.
        this(store, encoders, clusterService, System::currentTimeMillis);
    }

    /** injectable clock for backoff / day-rollover handling */
    RelayoutService(
        MemoryStore store,
        EncoderRegistry encoders,
        ClusterService clusterService,
        LongSupplier clock
    ) {
        this.store = store;
        this.encoders = encoders;
        this.clusterService = clusterService;
        this.clock = clock;
    }

    /**
     * Orgs with a <em>two-alias</em> (split) layout — a
     * {@code .plugins-memory-longterm-<org>} alias over two indices whose write
     * index is routed.
     */
    public static List<String> inProgress(Metadata metadata) {
        // The org name is whatever follows this prefix in the alias name, so the returned strings
        // can be passed straight to run().
        String prefix = ".plugins-memory-longterm-";
        List<String> out = new ArrayList<>();
        for (var e : metadata.getIndicesLookup().entrySet()) {
            IndexAbstraction a = e.getValue();
            // Only aliases with exactly two backing indices count; a single-index alias is either
            // finished or never split, and status() tells those apart.
            if (a.getType() != IndexAbstraction.Type.ALIAS || e.getKey().startsWith(prefix) == false || a.getIndices().size() != 2) {
                continue;
            }
            IndexMetadata write = a.getWriteIndex();
            // A missing write index or one that is not routed leaves the org out of the cycle.
            if (write != null && MemoryLayout.isRouted(write)) {
                out.add(e.getKey().substring(prefix.length()));
            }
        }
        return out;
    }

    /**
     * One scheduler cycle: drive each in-progress org one pass, sequentially.
     * Re-entrancy guarded — a tick that finds a previous cycle still running
     * is skipped.
     */
    public void tick() {
        // The compare-and-set lets only one caller start a cycle; an overlapping caller returns at
        // once and does nothing.
        if (ticking.compareAndSet(false, true) == false) {
            return;
        }
        // The org list is a snapshot of the metadata when the tick starts; orgs that appear during
        // the cycle wait for the next tick.
        advance(inProgress(clusterService.state().metadata()), 0);
    }

    /**
     * Drives one org's pass, then the next, releasing the shared
     * {@link #ticking} guard only after the last one completes. A pass that
     * fails is logged and the cycle moves on to the next org.
     */
    private void advance(List<String> orgs, int i) {
        // Past the end of the list means every pass has reported, so this is the only place the
        // tick guard is released.
        if (i >= orgs.size()) {
            ticking.set(false);
            return;
        }
        String org = orgs.get(i);
        // Both the success and the failure callback move on to index i + 1, so one org's failure
        // never stalls the orgs after it.
        run(org, ActionListener.wrap(status -> {
            logger.info("memory relayout [{}]: {}", org, status);
            advance(orgs, i + 1);
        }, e -> {
            logger.warn("memory relayout [{}] pass failed: {}", org, e.toString());
            advance(orgs, i + 1);
        }));
    }

    /**
     * Runs (or continues) one budgeted pass for an org and reports its status.
     *
     * <p>A call racing a live pass of the same org reports that org's stored
     * state and persists nothing.
     */
    public void run(String org, ActionListener<Map<String, Object>> listener) {
        // One flag per org, created on first use; compare-and-set makes sure only one pass per org
        // is in flight on this node.
        AtomicBoolean guard = busy.computeIfAbsent(org, o -> new AtomicBoolean());
        if (guard.compareAndSet(false, true) == false) {
            status(org, listener);
            return;
        }
        // The guard is cleared before the caller is notified, so a caller that reacts by calling
        // run() again is not refused as busy.
        ActionListener<Map<String, Object>> release = ActionListener.wrap(s -> {
            guard.set(false);
            listener.onResponse(s);
        }, e -> {
            guard.set(false);
            listener.onFailure(e);
        });
        // The stored state is copied into a mutable LinkedHashMap because pass() writes into it; a
        // missing record starts from an empty map.
        store.getRelayoutState(org, ActionListener.wrap(found -> pass(org, new LinkedHashMap<>(found == null ? Map.of() : found), release), release::onFailure));
    }

    private void pass(String org, Map<String, Object> s, ActionListener<Map<String, Object>> listener) {
        ClusterSettings cs = clusterService.getClusterSettings();
        long now = clock.getAsLong();
        s.put("org", org);
        // putIfAbsent keeps the time of the very first pass across all later passes.
        s.putIfAbsent("started_at", now);

        // backoff: a pass that failed recently waits out its window
        if (num(s, "backoff_until") > now) {
            // While backing off, the view is reported without saving anything, so the stored state
            // and the budget stay unchanged.
            listener.onResponse(view(org, s, null));
            return;
        }
        // daily budget, keyed by the UTC day
        String day = LocalDate.ofEpochDay(Math.floorDiv(now, 24 * 60 * 60 * 1000L)).toString();
        // The day key is the ISO date of the epoch day; for example now = 2 × 86,400,000 + 5 gives
        // epoch day 2, "1970-01-03". A new key resets the day's counter to zero.
        if (day.equals(s.get("day")) == false) {
            s.put("day", day);
            s.put("embeddings_today", 0L);
        }
        long budget = dailyBudget(org);
        // A negative budget means unlimited. For example, budget 1000 with 800 already used leaves
        // 200.
        long left = budget < 0 ? Long.MAX_VALUE : budget - num(s, "embeddings_today");
        if (left <= 0) {
            // The exhausted state is saved so that status() shows it; no documents are touched.
            s.put("state", "budget_exhausted");
            save(org, s, listener, null);
            return;
        }
        // Example: 500 docs per pass with 200 left gives cap 200, and embeddings_today goes from
        // 800 to 1000 before any work runs.
        int cap = (int) Math.min(cs.get(MemoryLayout.RELAYOUT_DOCS_PER_PASS), left);
        // reserve BEFORE writing, and fail closed: a reservation that cannot be
        // persisted must not run, or a crash after the writes would lose the
        // accounting against the daily budget
        s.put("embeddings_today", num(s, "embeddings_today") + cap);
        RatePacer orgPacer = orgPacers.computeIfAbsent(org, o -> new RatePacer());
        // Each embedding waits for the later of the two slots, so the stricter of the node-wide
        // and per-org rates decides the pace.
        MemoryStore.RelayoutPacer pacer = () -> {
            long t = System.nanoTime();
            return Math.max(
                nodePacer.acquire(cs.get(MemoryLayout.RELAYOUT_MAX_EMBEDDINGS_PER_SECOND), t),
                orgPacer.acquire(orgRate(org), t)
            );
        };
        // A pass that fails once the reservation is durable, in the encoder lookup or in the
        // relayout itself, settles it here.
        Consumer<Exception> passFailed = e -> {
            // return the whole reservation
            s.put("embeddings_today", num(s, "embeddings_today") - cap);
            // Statuses below 500 are client errors; the org is marked refused
            // with no backoff_until and no failure count, so it stays refused
            // until its state changes.
            if (e instanceof SkyliteStatusException se && se.status().getStatus() < 500) {
                // a client-side refusal: retrying will not change
                // it — surface it durably instead of backing off
                s.put("last_error", e.getMessage());
                s.put("last_error_at", clock.getAsLong());
                s.put("state", "refused");
            } else {
                // Passing −1 tells failed() to use the exponential formula,
                // since no upstream retry delay is known here.
                failed(s, clock.getAsLong(), e.toString(), -1);
            }
            // the pass fails either way: when the
            // real failure cannot be persisted, it must be the
            // one reported, not the save error
            save(org, s, ActionListener.wrap(saved -> listener.onFailure(e), ignored -> listener.onFailure(e)), null);
        };
        // Persisting the state here is what makes the reservation durable; if this save fails, the
        // listener fails and relayoutLongTerm never starts.
        store.putRelayoutState(
            org,
            s,
            ActionListener.wrap(
                reserved -> encoders.encoderFor(
                    org,
                    ActionListener.wrap(
                        encoder -> store.relayoutLongTerm(
                            org,
                            encoder,
                            cap,
                            pacer,
                            ActionListener.wrap(outcome -> {
                                // Example of settling: today 1000 with cap 200 and 150 actually
                                // embedded gives 1000 − 200 + 150 = 950.
                                long end = clock.getAsLong();
                                // settle the reservation against what actually ran
                                s.put("embeddings_today", num(s, "embeddings_today") - cap + outcome.embedded());
                                s.put("from_index", outcome.fromIndex());
                                s.put("to_index", outcome.toIndex());
                                s.put("moved", num(s, "moved") + outcome.migrated());
                                s.put("remaining", outcome.remaining());
                                s.put("last_pass_moved", outcome.migrated());
                                // Clamped to at least 1 ms so that view() never divides by zero
                                // when computing the observed rate.
                                s.put("last_pass_millis", Math.max(1, end - now));
                                s.put("updated_at", end);
                                if (outcome.lastError() != null) {
                                    // An error reported inside the outcome still keeps the counted
                                    // work and moved totals, but it starts a backoff, using any
                                    // upstream retry delay.
                                    failed(s, end, outcome.lastError(), outcome.retryAfterMillis());
                                } else {
                                    // A clean pass resets the failure streak, so the next
                                    // failure's backoff starts again from the base.
                                    s.put("failures", 0L);
                                    s.put("backoff_until", 0L);
                                    s.put("state", outcome.done() ? "done" : "running");
                                    if (outcome.done()) {
                                        // putIfAbsent keeps the first completion time if later
                                        // passes run against an org that is already done.
                                        s.putIfAbsent("done_at", end);
                                    }
                                }
                                // The saved view carries already_current for this request only;
                                // passive status views leave it out.
                                save(org, s, listener, outcome.alreadyCurrent() ? Boolean.TRUE : Boolean.FALSE);
                            }, passFailed)
                        ),
                        passFailed
                    )
                ),
                listener::onFailure
            )
        );
    }

    private void failed(Map<String, Object> s, long now, String error, long retryAfterMillis) {
        // Consecutive failures read from the stored state, so the streak survives between passes
        // and across restarts.
        long failures = num(s, "failures") + 1;
        long base = clusterService.getClusterSettings().get(MemoryLayout.RELAYOUT_BACKOFF).millis();
        // exponential backoff in consecutive failures, capped at 30 minutes;
        // retryAfterMillis carries an upstream cooldown and wins over the formula
        long backoff = retryAfterMillis >= 0 ? retryAfterMillis : Math.min(MAX_BACKOFF_MILLIS, base * (1L << (int) Math.min(20, failures - 1)));
        // Example with a 30 s base: failure 3 waits 30 s × 4 = 120 s, while failure 7 would be 30
        // s × 64 = 1920 s and is capped at 1800 s. Capping the shift at 20 keeps it bounded for
        // long streaks.
        s.put("failures", failures);
        s.put("last_error", error);
        s.put("last_error_at", now);
        s.put("backoff_until", now + backoff);
        s.put("state", "backing_off");
    }

    /**
     * Persists the state and, only on success, answers with the view; a failed save is passed to
     * the caller as its error.
     */
    private void save(String org, Map<String, Object> s, ActionListener<Map<String, Object>> listener, Boolean alreadyCurrent) {
        store.putRelayoutState(org, s, ActionListener.wrap(saved -> listener.onResponse(view(org, s, alreadyCurrent)), listener::onFailure));
    }

    /** org status without driving a pass */
    public void status(String org, ActionListener<Map<String, Object>> listener) {
        // Read-only: it never writes state, so it can answer while a pass is busy for the org.
        store.getRelayoutState(org, ActionListener.wrap(found -> {
            Map<String, Object> s = new LinkedHashMap<>(found == null ? Map.of() : found);
            if (found == null) {
                // With no stored record, the alias itself decides between unknown org, not started
                // and already done.
                IndexAbstraction a = clusterService.state().metadata().getIndicesLookup().get(MemoryIndices.longTermAlias(org));
                if (a == null) {
                    listener.onFailure(
                        new SkyliteStatusException("org [" + org + "] has no long-term memory", RestStatus.NOT_FOUND, new Object[0])
                    );
                    return;
                }
                // A single routed index behind the alias is reported as done; any other shape is
                // reported as none.
                s.put("state", a.getIndices().size() == 1 && MemoryLayout.isRouted(a.getIndices().get(0)) ? "done" : "none");
            }
            listener.onResponse(view(org, s, null));
        }, listener::onFailure));
    }

    /**
     * The progress view {@code {org,state,from_index,to_index,migrated,moved,
     * remaining,eta_seconds,max_embeddings_per_second,embeddings_today,
     * daily_budget,failures,last_error,backoff_until}}, plus pass-level fields.
     *
     * <p>{@code eta_seconds} reflects the org's <em>effective</em> throughput:
     * the configured ceiling (min of its own limit and the node-wide one),
     * clamped by the rate this org actually observed on its last pass.
     */
    private Map<String, Object> view(String org, Map<String, Object> s, Boolean alreadyCurrent) {
        ClusterSettings cs = clusterService.getClusterSettings();
        double nodeRate = cs.get(MemoryLayout.RELAYOUT_MAX_EMBEDDINGS_PER_SECOND);
        double orgRate = orgRate(org);
        // An org rate of zero or below means no per-org limit, leaving the node-wide rate as the
        // ceiling.
        double limit = orgRate > 0 ? Math.min(nodeRate, orgRate) : nodeRate;
        long lastMoved = num(s, "last_pass_moved");
        long lastMillis = num(s, "last_pass_millis");
        // Example: 300 moved in 10,000 ms gives 30/s; with no last pass, the observed rate falls
        // back to the limit.
        double observed = lastMoved > 0 && lastMillis > 0 ? (lastMoved * 1000.0) / lastMillis : limit;
        // The 0.001 floor keeps the ETA finite when both rates are zero.
        double rate = Math.max(0.001, Math.min(limit, observed));
        long remaining = num(s, "remaining");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("org", org);
        out.put("state", s.getOrDefault("state", "none"));
        out.put("from_index", s.get("from_index"));
        out.put("to_index", s.get("to_index"));
        out.put("migrated", lastMoved);
        out.put("moved", num(s, "moved"));
        out.put("remaining", remaining);
        // Example: node 100/s and org 40/s give a limit of 40; the observed 30/s wins, so 900
        // remaining gives ceil(900 / 30) = 30 s.
        out.put("eta_seconds", "done".equals(s.get("state")) ? 0L : (long) Math.ceil(remaining / rate));
        out.put("max_embeddings_per_second", limit);
        out.put("embeddings_today", num(s, "embeddings_today"));
        out.put("daily_budget", dailyBudget(org));
        out.put("failures", num(s, "failures"));
        out.put("last_error", s.get("last_error"));
        out.put("backoff_until", num(s, "backoff_until"));
        out.put("started_at", s.get("started_at"));
        out.put("updated_at", s.get("updated_at"));
        out.put("done_at", s.get("done_at"));
        if (alreadyCurrent != null) {
            // request-scoped: omitted on passive status views
            out.put("already_current", alreadyCurrent);
        }
        return out;
    }

    /**
     * Settings are read on every call from the node settings combined with the current cluster
     * state, so setting changes apply without a restart.
     */
    private Settings live() {
        return MemoryLayout.effective(clusterService.getSettings(), clusterService.state());
    }

    /**
     * Looked up under the org's own namespace of the per-org setting, evaluated against the live
     * settings.
     */
    private double orgRate(String org) {
        return MemoryLayout.ORG_RELAYOUT_MAX_EMBEDDINGS_PER_SECOND.getConcreteSettingForNamespace(org).get(live());
    }

    /** per-org budget when set (>= 0), else the node-wide one */
    private long dailyBudget(String org) {
        Settings live = live();
        long own = MemoryLayout.ORG_RELAYOUT_DAILY_BUDGET.getConcreteSettingForNamespace(org).get(live);
        // Example: a per-org value of −1 falls back to the node-wide budget; if that is also
        // negative, pass() treats the budget as unlimited.
        return own >= 0 ? own : MemoryLayout.RELAYOUT_DAILY_BUDGET.get(live);
    }

    /**
     * A missing key or a non-numeric value counts as 0, so fresh states need no defaults written
     * in.
     */
    private static long num(Map<String, Object> s, String key) {
        Object v = s.get(key);
        return v instanceof Number n ? n.longValue() : 0L;
    }

    /** reserves evenly spaced nanosecond slots at the configured rate */
    static final class RatePacer {
        /**
         * Start of the next free slot in System.nanoTime units; it is shared by every caller of
         * this pacer.
         */
        private long next;

        synchronized long acquire(double perSecond, long nowNanos) {
            // A rate of zero or below disables pacing and leaves the next slot where it was.
            if (perSecond <= 0) {
                return 0;
            }
            long start = Math.max(nowNanos, next);
            // Example at 4 per second: a call at 0 waits 0 and moves the next slot to 250 ms; a
            // call at 100 ms then waits 150 ms.
            next = start + (long) (1_000_000_000 / perSecond);
            return start - nowNanos;
        }
    }
}
