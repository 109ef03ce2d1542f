/*
 * Converts text or mixed text-and-image inputs into vectors by calling the current embedding
 * provider on the generic executor, and hands the result back through an ActionListener. Every
 * public embed, embedBatch and encode variant reads the provider once and funnels into embedAsync,
 * which converts provider failures into request failures and records usage only when both a
 * metrics sink and a UsageTag are present. encode also attaches the vector to a MemoryRecord,
 * together with that provider's model id and dimension. setProvider can replace the
 * provider at runtime, and calls already running keep the provider they read.
 */
package io.obronor.memory.service;

import io.skylite.common.action.ActionListener;
import io.skylite.core.embeddings.EmbeddingInput;
import io.skylite.core.embeddings.EmbeddingProvider;
import io.skylite.core.embeddings.EmbeddingResult;
import io.skylite.core.threadpool.ThreadPool;
import io.skylite.memory.model.MemoryRecord;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Turns memory text (or multimodal input) into embedding vectors with the active
 * {@link EmbeddingProvider}.
 *
 * <p>The provider's blocking embed runs on the generic thread pool, off the calling thread. A
 * successful call that carries a {@link UsageTag} is recorded to {@link UsageMetrics} when one is
 * wired.
 */
public final class Encoder {

    private static final Logger logger = LogManager.getLogger(Encoder.class);

    /** The active provider. Volatile so a rebuild can swap the model atomically. */
    private volatile EmbeddingProvider provider;
    /**
     * Supplies the generic executor that runs every embed, which keeps the blocking provider call
     * off the caller's thread.
     */
    private final ThreadPool threadPool;

    /** Usage feed; null when none is wired. */
    private final UsageMetrics usageMetrics;

    public Encoder(EmbeddingProvider provider, ThreadPool threadPool) {
        this(provider, threadPool, null);
    }

    public Encoder(EmbeddingProvider provider, ThreadPool threadPool, UsageMetrics usageMetrics) {
        this.provider = provider;
        this.threadPool = threadPool;
        this.usageMetrics = usageMetrics;
    }

    /** Swaps the active provider. */
    public void setProvider(EmbeddingProvider provider) {
        // The previous provider is not closed here; close acts only on whichever provider is
        // current when it runs.
        this.provider = provider;
    }

    /** The vector dimension of the active model. */
    public int dimension() {
        return provider.dimension();
    }

    /** The active model's identity. */
    public String modelId() {
        return provider.modelId();
    }

    /** The active provider's name. */
    public String providerName() {
        return provider.name();
    }

    /** Whether the active model accepts image pixels natively. */
    public boolean supportsImages() {
        return provider.supportsImages();
    }

    /** Embeds {@code text} into one vector. */
    public void embed(String text, ActionListener<float[]> listener) {
        embed(EmbeddingInput.text(text), listener);
    }

    /** Embeds one (optionally multimodal) input into a single vector. */
    public void embed(EmbeddingInput input, ActionListener<float[]> listener) {
        embed(input, null, listener);
    }

    /**
     * Embeds {@code input} into one vector for a specific {@link UsageTag}. A null tag leaves the
     * embed unrecorded.
     */
    public void embed(EmbeddingInput input, UsageTag tag, ActionListener<float[]> listener) {
        // A single input is sent as a one-element batch, and the first vector of the result is the
        // answer.
        embedAsync(provider, List.of(input), tag, ActionListener.wrap(res -> listener.onResponse(res.vectors().get(0)), listener::onFailure));
    }

    /** Embeds a batch of texts, preserving input order. */
    public void embedBatch(List<String> texts, ActionListener<List<float[]>> listener) {
        embedBatch(texts, null, listener);
    }

    /** Embeds a batch of texts, preserving input order, for a specific {@link UsageTag}. */
    public void embedBatch(List<String> texts, UsageTag tag, ActionListener<List<float[]>> listener) {
        // Each text becomes a text-only input in the same position, so result vector i belongs to
        // texts.get(i).
        List<EmbeddingInput> inputs = new ArrayList<>(texts.size());
        for (String t : texts)
            inputs.add(EmbeddingInput.text(t));
        embedAsync(provider, inputs, tag, ActionListener.wrap(res -> listener.onResponse(res.vectors()), listener::onFailure));
    }

    /** Returns {@code record} with its embedding set and its model/dimension pinned. */
    public void encode(MemoryRecord record, ActionListener<MemoryRecord> listener) {
        // Uses the record's memory text as the only input, with no usage tag.
        encode(record, EmbeddingInput.text(record.memory()), null, listener);
    }

    /** Returns {@code record} with its embedding computed from {@code record} itself, for a {@link UsageTag}. */
    public void encode(MemoryRecord record, UsageTag tag, ActionListener<MemoryRecord> listener) {
        encode(record, EmbeddingInput.text(record.memory()), tag, listener);
    }

    /** Returns {@code record} with its embedding computed from {@code input} (which may carry an image). */
    public void encode(MemoryRecord record, EmbeddingInput input, ActionListener<MemoryRecord> listener) {
        encode(record, input, null, listener);
    }

    /** Returns {@code record} with its embedding computed from {@code input}, for a specific {@link UsageTag}. */
    public void encode(MemoryRecord record, EmbeddingInput input, UsageTag tag, ActionListener<MemoryRecord> listener) {
        // One read of the provider both embeds and labels the record, so a swap during the call
        // cannot pin the vector to a model that did not compute it.
        EmbeddingProvider current = provider;
        embedAsync(current, List.of(input), tag, ActionListener.wrap(res -> {
            listener.onResponse(record.withEmbedding(res.vectors().get(0), current.modelId(), current.dimension()));
        }, listener::onFailure));
    }

    /** Closes the active provider if it holds resources; a failure is logged, not thrown. */
    public void close() {
        // Read once into a local, so the close and the warning both refer to the same provider
        // even if setProvider runs at the same time.
        EmbeddingProvider current = provider;
        // Providers that are not AutoCloseable hold nothing to release and are left alone.
        if (current instanceof AutoCloseable closeable) {
            try {
                closeable.close();
            } catch (Exception e) {
                logger.warn("failed to close superseded memory embedding provider [{}]: {}", current.name(), e.toString());
            }
        }
    }

    private void embedAsync(EmbeddingProvider current, List<EmbeddingInput> inputs, UsageTag tag,
                            ActionListener<EmbeddingResult> listener) {
        // The lambda runs later on the pool and nothing here waits, so the caller returns before
        // the provider is invoked.
        threadPool.executor("generic").execute(() -> {
            // The caller's single read of the volatile field, so the provider that embeds is also
            // the one named in a failure.
            EmbeddingResult result;
            try {
                result = current.embedInputs(inputs);
            } catch (Throwable t) {
                listener.onFailure(ProviderCallFailures.toRequestFailure("embedding", current.name(), t));
                return;
            }
            // Usage is recorded before the response is delivered. An exception from recordUsage,
            // or from the listener's own onResponse, is passed to onFailure.
            try {
                recordUsage(tag, inputs, result);
                listener.onResponse(result);
            } catch (Exception e) {
                listener.onFailure(e);
            }
        });
    }

    /**
     * Records the usage event for a successful embed: the tokens the provider reports plus the input
     * bytes it was sent. SKIPPED when no sink is wired or the call carries no {@link UsageTag}.
     */
    private void recordUsage(UsageTag tag, List<EmbeddingInput> inputs, EmbeddingResult result) {
        if (usageMetrics == null || tag == null)
            return;
        // Bytes are summed across all inputs. A text 'héllo' counts 6 UTF-8 bytes, and an image
        // adds its raw byte length, so an input carrying both counts both.
        long bytes = 0L;
        for (EmbeddingInput in : inputs) {
            if (in.hasText() && in.getText() != null)
                bytes += in.getText().getBytes(StandardCharsets.UTF_8).length;
            if (in.hasImage() && in.getImageBytes() != null)
                bytes += in.getImageBytes().length;
        }
        // One record per embed call: it passes 1L and the number of inputs in the batch, along
        // with the provider's token total and the summed bytes.
        usageMetrics.record(tag.org(), tag.model(), tag.provider(), tag.egress(), 1L, inputs.size(), result.totalTokens(), bytes);
    }
}
