/*
 * Evicts old working turns and unused long-term memories in one asynchronous sweep that runs each
 * purge call in a fixed order. sweep() reads the config once, builds a list of working-memory
 * purge steps, and chains them so each step starts the next from its callback, adding the removed
 * counts into one shared counter. After the last working step, the long-term eviction runs unless
 * its window is negative. The running flag, cleared by the single done listener, keeps a second
 * sweep from overlapping a live one.
 */
package io.obronor.memory.service;

import io.obronor.memory.index.MemoryIndices;
import io.skylite.common.action.ActionListener;
import io.skylite.common.unit.TimeValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Time-based eviction: a periodic job that purges working turns older than
 * their retention window (per org where configured, globally otherwise) and
 * evicts long-term memories unused for longer than the long-term window.
 *
 * <p>
 * Each run is bounded via {@code maxDocsPerRun}; a disabled config or an
 * overlapping run makes the sweep a no-op.
 */
public final class RetentionService {

    private static final Logger logger = LogManager.getLogger(RetentionService.class);

    /**
     * the memory store this service sweeps
     */
    private final MemoryStore store;

    /**
     * returns retention settings (TTLs) the sweep should enforce
     */
    private final Supplier<Config> config;

    /**
     * guards against overlapping sweeps
     */
    private final AtomicBoolean running = new AtomicBoolean();

    /**
     * wires the store and config provider into the sweep
     */
    public RetentionService(MemoryStore store, Supplier<Config> config) {
        this.store = store;
        this.config = config;
    }

    /** retention settings: enablement, per-tier windows, and the per-run cap */
    public record Config(boolean enabled, TimeValue workingTtl, Map<String, TimeValue> orgWorkingTtl, TimeValue longTermTtl, int maxDocsPerRun) {}

    /**
     * Working turns and long-term memories removed; skipped is true only when nothing ran because
     * of the config or an overlap.
     */
    public record Outcome(long working, long longTerm, boolean skipped) {}

    /**
     * One retention pass: the working-memory purge steps run one after another,
     * then the long-term eviction. Reports a skipped outcome when disabled or
     * when another sweep is still running.
     */
    public void sweep(long nowMillis, ActionListener<Outcome> listener) {
        // The config is read once, so every step of this sweep uses the same windows and cap.
        Config cfg = config.get();
        if (cfg.enabled() == false || running.compareAndSet(false, true) == false) {
            listener.onResponse(new Outcome(0, 0, true));
            return;
        }
        // Every path that ends a sweep that actually started goes through this listener, so the
        // running flag is always released there.
        final ActionListener<Outcome> done = ActionListener.wrap(outcome -> {
            running.set(false);
            listener.onResponse(outcome);
        }, e -> {
            running.set(false);
            listener.onFailure(e);
        });
        ActionListener<Long> afterWorking = ActionListener.wrap(workingCount -> {
            // A negative long-term window turns off long-term eviction while still reporting the
            // working count.
            if (cfg.longTermTtl().millis() < 0) {
                done.onResponse(new Outcome(workingCount, 0, false));
                return;
            }
            // Example: now 1,000,000 with a window of 600,000 evicts memories unused since before
            // 400,000.
            store.evictLongTermUnusedSince(
                nowMillis - cfg.longTermTtl().millis(),
                cfg.maxDocsPerRun(),
                ActionListener.wrap(ltCount -> done.onResponse(new Outcome(workingCount, ltCount, false)), done::onFailure)
            );
        }, done::onFailure);
        // ordered steps, each started from the previous one's completion, so a
        // failure ends the sweep instead of racing listeners
        List<Runnable> steps = new ArrayList<>();
        // A one-element array so that the step lambdas can add to a shared count.
        final long[] working = new long[1];
        // per-org turn TTLs purge ONLY that org's working index; the global
        // turn TTL walks everything else, excluding every org listed in the
        // per-org map (including those with a negative TTL, which get no step).
        for (var e : cfg.orgWorkingTtl().entrySet()) {
            // A negative per-org window means that org gets no purge at all, not even through the
            // global step.
            if (e.getValue().millis() < 0) {
                continue;
            }
            String index = MemoryIndices.workingIndex(e.getKey());
            long cutoff = nowMillis - e.getValue().millis();
            // Each step records its own position so its callback knows which step to start next.
            int at = steps.size();
            // The cap goes to every call, so it limits each step rather than the whole sweep: two
            // org steps plus the global step with cap 1000 may remove up to 3000 working turns.
            steps.add(() -> store.purgeWorkingOlderThan(new String[] { index }, cutoff, cfg.maxDocsPerRun(), ActionListener.wrap(n -> {
                working[0] += n;
                next(steps, at + 1, working, afterWorking);
            }, afterWorking::onFailure)));
        }
        if (cfg.workingTtl().millis() >= 0) {
            List<String> targets = new ArrayList<>();
            // The wildcard covers every working index, and the "-" entries added below exclude the
            // orgs that have their own window.
            targets.add(".plugins-memory-working-*");
            for (String org : cfg.orgWorkingTtl().keySet()) {
                targets.add("-" + MemoryIndices.workingIndex(org));
            }
            long cutoff = nowMillis - cfg.workingTtl().millis();
            int at = steps.size();
            steps.add(
                () -> store.purgeWorkingOlderThan(
                    targets.toArray(new String[0]),
                    cutoff,
                    cfg.maxDocsPerRun(),
                    ActionListener.wrap(n -> {
                        working[0] += n;
                        next(steps, at + 1, working, afterWorking);
                    }, afterWorking::onFailure)
                )
            );
        }
        // With no steps at all, this goes straight to the long-term phase with a working count of
        // 0.
        next(steps, 0, working, afterWorking);
    }

    /**
     * Runs step i, or, once all steps are done, hands the total working count to the long-term
     * phase.
     */
    private static void next(List<Runnable> steps, int i, long[] working, ActionListener<Long> done) {
        if (i < steps.size()) {
            steps.get(i).run();
        } else {
            done.onResponse(working[0]);
        }
    }

    /**
     * Periodic hook: runs a sweep at the current time and logs what it removed
     * or why it failed.
     */
    public void tick() {
        sweep(
            System.currentTimeMillis(),
            ActionListener.wrap(outcome -> {
                // Skipped sweeps and sweeps that removed nothing are not logged, which keeps the
                // periodic log quiet.
                if (outcome.skipped() == false && (outcome.working() > 0 || outcome.longTerm() > 0)) {
                    logger.info("memory retention removed {} working turn(s) and {} long-term memorie(s)", outcome.working(), outcome.longTerm());
                }
            }, e -> logger.warn("memory retention sweep failed: {}", e.toString()))
        );
    }
}
