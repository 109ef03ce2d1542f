/*
 * Hybrid recall over one long-term index: embeds the query (text or image), runs the store's kNN
 * search and its keyword search for the same scope, fuses the two rankings by weighted reciprocal
 * rank (FusionConfig), multiplies each fused score by a recency decay and keeps the best k.
 */
package io.obronor.memory.service;

import io.skylite.common.action.ActionListener;
import io.skylite.core.embeddings.EmbeddingInput;
import io.skylite.memory.model.MemoryRecord;
import io.skylite.memory.model.MemoryScope;
import io.skylite.memory.model.RecallResult;
import io.skylite.memory.recall.FusionConfig;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Vector + keyword recall with rank fusion and recency decay. */
public final class Recaller {

    private static final double MILLIS_PER_DAY = 86_400_000d;

    private final MemoryStore store;

    public Recaller(MemoryStore store) {
        this.store = store;
    }

    /** Recall by an embedded input (e.g. an image); a non-blank {@code query} also drives the keyword side. */
    public void recall(String longTermIndex, MemoryScope scope, EmbeddingInput input, String query, Encoder encoder,
                       UsageTag tag, int k, FusionConfig cfg, ActionListener<RecallResult> listener) {
        if (k <= 0) {
            listener.onResponse(new RecallResult(List.of()));
            return;
        }
        encoder.embed(input, tag, ActionListener.wrap(
            vector -> search(longTermIndex, scope, vector, query, k, cfg, listener), listener::onFailure));
    }

    /** Recall by query text: the text is embedded for the vector side and matched on the keyword side. */
    public void recall(String longTermIndex, MemoryScope scope, String query, Encoder encoder, UsageTag tag, int k,
                       FusionConfig cfg, ActionListener<RecallResult> listener) {
        recall(longTermIndex, scope, EmbeddingInput.text(query == null ? "" : query), query, encoder, tag, k, cfg,
            listener);
    }

    private void search(String index, MemoryScope scope, float[] vector, String query, int k, FusionConfig cfg,
                        ActionListener<RecallResult> listener) {
        int candidates = k * Math.max(1, cfg.candidateMultiplier());
        store.searchVector(index, scope, vector, candidates, ActionListener.wrap(byVector -> {
            if (query == null || query.isBlank()) {
                // Nothing to match on the keyword side (an image-only query).
                listener.onResponse(fuse(byVector, List.of(), k, cfg, Instant.now()));
                return;
            }
            store.searchLexical(index, scope, query, candidates, ActionListener.wrap(
                byText -> listener.onResponse(fuse(byVector, byText, k, cfg, Instant.now())), listener::onFailure));
        }, listener::onFailure));
    }

    /** Weighted reciprocal-rank fusion of both rankings, then recency decay, best k first. */
    static RecallResult fuse(List<ScoredMemory> byVector, List<ScoredMemory> byText, int k, FusionConfig cfg,
                             Instant now) {
        Map<String, MemoryRecord> records = new LinkedHashMap<>();
        Map<String, Double> fused = new LinkedHashMap<>();
        addRanks(byVector, cfg.vectorWeight(), cfg.rrfK(), records, fused);
        addRanks(byText, cfg.lexicalWeight(), cfg.rrfK(), records, fused);
        List<RecallResult.Hit> hits = new ArrayList<>(fused.size());
        for (Map.Entry<String, Double> e : fused.entrySet()) {
            MemoryRecord r = records.get(e.getKey());
            hits.add(new RecallResult.Hit(r, e.getValue() * decay(r, cfg.decayHalfLifeDays(), now)));
        }
        hits.sort(Comparator.comparingDouble(RecallResult.Hit::score).reversed()
            .thenComparing(h -> h.memory().id(), Comparator.nullsLast(Comparator.naturalOrder())));
        return new RecallResult(hits.size() > k ? hits.subList(0, k) : hits);
    }

    /** Adds {@code weight / (rrfK + rank)} per hit; equal scores share a rank, so ties stay ties. */
    private static void addRanks(List<ScoredMemory> ranked, double weight, int rrfK, Map<String, MemoryRecord> records,
                                 Map<String, Double> fused) {
        List<ScoredMemory> sorted = new ArrayList<>(ranked);
        sorted.sort(Comparator.comparingDouble(ScoredMemory::score).reversed());
        Set<String> seen = new HashSet<>();
        int rank = 0;
        float previous = Float.NaN;
        for (int i = 0; i < sorted.size(); i++) {
            ScoredMemory hit = sorted.get(i);
            if (i == 0 || Float.compare(hit.score(), previous) != 0) {
                rank = i + 1;
                previous = hit.score();
            }
            String id = hit.memory().id();
            // A memory listed twice (e.g. in two generations mid-relayout) counts once, at its best rank.
            if (id == null || !seen.add(id)) {
                continue;
            }
            records.putIfAbsent(id, hit.memory());
            fused.merge(id, weight / (rrfK + rank), Double::sum);
        }
    }

    /** {@code 0.5^(ageDays / halfLifeDays)} from the later of created and last-used time; 1 when off or undated. */
    static double decay(MemoryRecord r, double halfLifeDays, Instant now) {
        Instant t = r.lastUsedTime();
        if (t == null || r.createdTime() != null && r.createdTime().isAfter(t)) {
            t = r.createdTime();
        }
        if (!(halfLifeDays > 0) || t == null) {
            return 1d;
        }
        double ageDays = Math.max(0d, (now.toEpochMilli() - t.toEpochMilli()) / MILLIS_PER_DAY);
        return Math.pow(0.5d, ageDays / halfLifeDays);
    }
}
