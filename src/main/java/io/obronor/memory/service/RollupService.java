/*
 * Compacts a scope's old long-term memories into one summary record that replaces them. rollup
 * chains asynchronous store and encoder calls through nested listeners: resolve the scope's
 * encoder and index, ensure the indices exist, fetch aged records, summarize their texts, then
 * encode and index the summary, delete the sources and refresh. Each step runs only after the
 * previous one succeeds, and any failure goes straight to the caller's listener. summarize never
 * fails on its own, because every model problem falls back to deterministicSummary.
 */
package io.obronor.memory.service;

import io.skylite.common.action.ActionListener;
import io.skylite.memory.model.FactType;
import io.skylite.memory.model.MemoryRecord;
import io.skylite.memory.model.MemoryScope;
import io.skylite.memory.provider.LlmProvider;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Long-term-memory compaction: folds old records of a scope together.
 *
 * <p>For a scope this:
 * <ol>
 *   <li>pulls the long-term records that are <em>old</em> (before a
 *       cutoff) — recent facts are left as-is;</li>
 *   <li>asks the model to consolidate related facts into one concise summary,
 *       deterministically concatenating when no LLM is configured;</li>
 *   <li>indexes the summary (as {@link FactType#SUMMARY}, keeping a link to
 *       {@code sourceIds}) and deletes the superseded originals.</li>
 * </ol>
 */
public final class RollupService {

    /**
     * Stated in days, although rollup takes its cutoff as olderThanMillis and never reads this
     * constant.
     */
    public static final long DEFAULT_OLDER_THAN_DAYS = 30L;
    /**
     * Used when the constructor is given a non-positive minimum, e.g. 0 or -1 becomes 3.
     */
    public static final int DEFAULT_MIN_SOURCES = 3;
    /**
     * Used by rollup when maxSources is non-positive, e.g. 0 becomes 100.
     */
    public static final int DEFAULT_MAX_SOURCES = 100;

    /**
     * System prompt for the model; the joined memory texts are sent as the separate input
     * argument.
     */
    static final String SUMMARY_PROMPT =
            "You are a memory-consolidation agent. Merge the following related long-term memories "
          + "into a single, concise summary that preserves every distinct fact, preference, entity, "
          + "and constraint. Do not invent anything. Return ONLY the summary text.";

    private final MemoryStore store;
    private final EncoderRegistry encoders;
    private final LlmProvider llm;
    private final int minSources;

    public RollupService(MemoryStore store, EncoderRegistry encoders, LlmProvider llm,
                         int minSources) {
        this.store = store;
        this.encoders = encoders;
        this.llm = llm;
        // Every positive minimum is kept as given, so 1 lets a single aged record be rolled into a
        // summary of itself.
        this.minSources = minSources <= 0 ? DEFAULT_MIN_SOURCES : minSources;
    }

    /** Convenience for a single fixed encoder. */
    public RollupService(MemoryStore store, Encoder encoder, LlmProvider llm, int minSources) {
        this(store, EncoderRegistry.singleton(encoder), llm, minSources);
    }

    /**
     * Compacts the long-term memories of {@code scope} that are older than
     * {@code olderThanMillis}. No-ops below the minimum source
     * count. Composes store primitives via callbacks.
     */
    public void rollup(MemoryScope scope, long olderThanMillis, int maxSources,
                       ActionListener<RollupResult> listener) {
        // Caps how many aged records one call fetches; records past the cap stay for a later
        // rollup.
        final int cap = maxSources <= 0 ? DEFAULT_MAX_SOURCES : maxSources;

        encoders.resolve(scope, ActionListener.wrap(resolved -> store.ensureIndices(resolved.org(),
                resolved.longTermIndex(), resolved.model(), resolved.dimension(), ActionListener.wrap(ignored ->
                store.searchAged(resolved.longTermIndex(), scope, olderThanMillis, cap,
                        ActionListener.wrap(aged -> {
                            // Too few candidates means nothing is written or deleted, e.g. 2 aged
                            // records with a minimum of 3 return RollupResult.none().
                            if (aged.size() < minSources) {
                                listener.onResponse(RollupResult.none());
                                return;
                            }
                            // texts and sourceIds are filled in the same loop, so index i of each
                            // refers to the same record.
                            List<String> texts = new ArrayList<>(aged.size());
                            List<String> sourceIds = new ArrayList<>(aged.size());
                            // The summary inherits the highest source salience so merging never
                            // demotes an important fact; e.g. 0.2, 0.9 and 0.5 give 0.9. Starting
                            // at 0f means negative saliences end up as 0.
                            float maxSalience = 0f;
                            for (ScoredMemory sm : aged) {
                                texts.add(sm.memory().memory());
                                sourceIds.add(sm.memory().id());
                                maxSalience = Math.max(maxSalience, sm.memory().salience());
                            }
                            // Effectively final copy so the summary-building lambda can capture
                            // it.
                            final float salience = maxSalience;

                            summarize(texts, ActionListener.wrap(summaryText -> {
                                // One instant for both timestamps, so a new summary starts out as
                                // just created and just used.
                                Instant now = Instant.now();
                                MemoryRecord summary = MemoryRecord.builder()
                                        .id(MemoryIds.summaryId(scope, summaryText))
                                        .scope(scope)
                                        .memory(summaryText)
                                        .factType(FactType.SUMMARY)
                                        .salience(salience)
                                        .sourceIds(sourceIds)
                                        .createdTime(now)
                                        .lastUsedTime(now)
                                        .build();
                                // The summary is indexed before the sources are deleted, so a
                                // failure between the two leaves the originals in place rather
                                // than losing their facts. Both writes use the DEFERRED path, and
                                // the caller hears success only after the org's long-term refresh
                                // completes. The result reports the store's deleted count beside
                                // the full list of source ids.
                                resolved.encoder().encode(summary, resolved.usageTag(),
                                    ActionListener.wrap(encodedSummary ->
                                    // Index the summary first, then drop the sources.
                                    store.indexLongTerm(resolved.longTermIndex(), encodedSummary,
                                            MemoryStore.WritePath.DEFERRED,
                                            ActionListener.wrap(summaryId ->
                                                    store.deleteByIds(scope, sourceIds,
                                                            MemoryStore.WritePath.DEFERRED,
                                                            ActionListener.wrap(deleted -> store.refreshOrgLongTerm(
                                                                    MemoryStore.orgOf(scope),
                                                                    ActionListener.wrap(ignored2 -> listener.onResponse(
                                                                            new RollupResult(summaryId, summaryText,
                                                                                    deleted, sourceIds)),
                                                                            listener::onFailure)),
                                                                    listener::onFailure)),
                                            listener::onFailure)),
                                    listener::onFailure));
                            }, listener::onFailure));
                        }, listener::onFailure)), listener::onFailure)), listener::onFailure));
    }

    /** Model summarization, with a deterministic fallback when no LLM is wired
     *  or it fails/returns blank. */
    private void summarize(List<String> texts, ActionListener<String> listener) {
        // With no model configured the texts are concatenated and no model call is made.
        if (llm == null) { listener.onResponse(deterministicSummary(texts)); return; }
        // One memory per line as the model's input.
        String input = String.join("\n", texts);
        llm.complete(SUMMARY_PROMPT, input, ActionListener.wrap(raw -> {
            // A null or whitespace-only reply counts as empty and falls back to the concatenation,
            // as does a model failure, so a rollup is never blocked by the model.
            String cleaned = raw == null ? "" : raw.trim();
            listener.onResponse(cleaned.isEmpty() ? deterministicSummary(texts) : cleaned);
        }, failure -> listener.onResponse(deterministicSummary(texts))));
    }

    /**
     * Example: ["a ", " b"] gives "Consolidated summary of 2 memories:" followed by the lines "-
     * a" and "- b", each text stripped of surrounding whitespace.
     */
    static String deterministicSummary(List<String> texts) {
        StringBuilder sb = new StringBuilder("Consolidated summary of ")
                .append(texts.size()).append(" memories:");
        for (String t : texts) sb.append("\n- ").append(t.strip());
        return sb.toString();
    }
}
