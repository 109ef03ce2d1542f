/*
 * Turns memory requests into chains of asynchronous store calls. Almost every request first
 * resolves a per-scope model through the encoder registry, which supplies the encoder, usage tag,
 * org and long-term index name. The public remember overloads all reach one private writer: it
 * records the raw turn in the working tier, builds and embeds a long-term record with a
 * deterministic id, writes it, and then tries to remove a legacy-id duplicate before answering.
 * The inferring overload wraps the listener so distillation starts only after the turn is stored.
 * Transcript and audit reads refresh their index first but still read if the refresh fails.
 */
package io.obronor.memory.service;

import io.skylite.common.action.ActionListener;
import io.skylite.core.embeddings.EmbeddingInput;
import io.skylite.memory.model.AuditRecord;
import io.skylite.memory.model.ExtractionStrategy;
import io.skylite.memory.model.FactType;
import io.skylite.memory.model.MemoryRecord;
import io.skylite.memory.model.MemoryScope;
import io.skylite.memory.model.PayloadType;
import io.skylite.memory.model.RecallResult;
import io.skylite.memory.model.WorkingRecord;
import io.skylite.memory.recall.FusionConfig;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The core agent-memory engine: remember, recall, forget and list. A store-agnostic
 * service driven by a {@link MemoryStore} and an {@link EncoderRegistry}.
 *
 * <p>Request-path methods take an {@link ActionListener}.
 *
 * <p>Each request resolves the encoder and long-term index for its scope via the
 * {@link EncoderRegistry}; with the single-encoder registry both resolve to the same
 * fixed instances.
 */
public final class MemoryService {
    private static final Logger logger = LogManager.getLogger(MemoryService.class);

    private final MemoryStore store;
    private final EncoderRegistry encoders;
    /**
     * Created in the constructor over the same store instance the write paths use; recall only
     * hands it the resolved index, encoder and usage tag.
     */
    private final Recaller recaller;

    /**
     * The LLM distiller, if installed. Null until wired.
     * Volatile because it is set at wiring time while request threads read it.
     */
    private volatile Distiller distiller;

    /** @param store the store backing all three tiers. @param encoders the encoder registry. */
    public MemoryService(MemoryStore store, EncoderRegistry encoders) {
        this.store = store;
        this.encoders = encoders;
        this.recaller = new Recaller(store);
    }

    /**
     * Convenience for embedders and tests: one encoder for every scope.
     *
     * @param store the store backing all three tiers. @param encoder the encoder.
     */
    public MemoryService(MemoryStore store, Encoder encoder) {
        // With a singleton registry, every resolve call yields this encoder whatever the scope.
        this(store, EncoderRegistry.singleton(encoder));
    }

    /** The default (un-keyed) encoder's identity. */
    public String embeddingModel() {
        // Reads the default encoder, not a scope's resolved one, so a registry that maps scopes to
        // other models can report a different id here than a given scope writes with.
        return encoders.defaultEncoder().modelId();
    }

    public int embeddingDimension() {
        // Same caveat as embeddingModel: this is the default encoder's dimension, not necessarily
        // the dimension a given scope's index is built for.
        return encoders.defaultEncoder().dimension();
    }

    /**
     * Ensures the indices the scope's resolved (or default) model writes into exist.
     *
     * @param scope the scope to prime. @param listener completes once the indices exist.
     */
    public void ensureReady(final MemoryScope scope, final ActionListener<Void> listener) {
        // Org, index name, model id and dimension all come from the resolved model, so each
        // scope's indices are created for the dimension of the model it maps to; a resolve failure
        // reaches the listener and no index work is attempted.
        encoders.resolve(scope, ActionListener.<ResolvedModel>wrap(model ->
                store.ensureIndices(model.org(), model.longTermIndex(), model.model(),
                    model.dimension(), listener), listener::onFailure));
    }

    /**
     * Store one long-term memory under {@code scope}, embedding {@code content}.
     *
     * @param scope the scope. @param content the memory text. @param role the source turn's
     *        role, recorded as provenance. @param factType the classification (null means
     *        {@link FactType#SEMANTIC}). @param pinned explicitly pinned. @param tags
     *        caller-supplied filter tags.
     * @param listener the resolved id.
     */
    public void remember(
        final MemoryScope scope,
        final String content,
        final String role,
        final FactType factType,
        final boolean pinned,
        final Map<String, String> tags,
        final ActionListener<String> listener
    ) {
        // Null image and MIME type send the write down the text path, where the id is derived from
        // scope and text.
        remember(scope, content, role, factType, pinned, tags, null, null, listener);
    }

    /**
     * Store one long-term memory with an optional image. When {@code image} is non-empty
     * the image bytes are embedded, the id hashes the image and the text defaults to a
     * fixed caption when {@code content} is blank.
     *
     * @param scope the scope. @param content optional text. @param role the source role.
     * @param factType the classification (null means {@link FactType#SEMANTIC}).
     * @param pinned explicit pin. @param tags filter tags. @param image the image bytes
     *        (null or empty: text only). @param imageMimeType the MIME type.
     * @param listener the resolved id.
     */
    public void remember(
        final MemoryScope scope,
        final String content,
        final String role,
        final FactType factType,
        final boolean pinned,
        final Map<String, String> tags,
        final byte[] image,
        final String imageMimeType,
        final ActionListener<String> listener
    ) {
        // Null parent id and trace number leave the working record without lineage.
        remember(scope, content, role, factType, pinned, tags, image, imageMimeType, null, null, listener);
    }

    /**
     * Store one long-term memory with an optional image and optional lineage (the parent
     * working-transcript id and the turn's shared trace number).
     *
     * @param scope the scope. @param content optional text. @param role the source role.
     * @param factType the classification (null means {@link FactType#SEMANTIC}). @param pinned
     * explicit pin. @param tags filter tags. @param image the image bytes (null or empty:
     * text only). @param imageMimeType the MIME type.
     * @param parentId the source working-transcript row id, or null. @param traceNumber the
     * turn's shared trace number, or null.
     * @param listener the resolved id.
     */
    public void remember(
        final MemoryScope scope,
        final String content,
        final String role,
        final FactType factType,
        final boolean pinned,
        final Map<String, String> tags,
        final byte[] image,
        final String imageMimeType,
        final String parentId,
        final Integer traceNumber,
        final ActionListener<String> listener
    ) {
        // refresh true selects the INTERACTIVE path for the long-term write.
        remember(scope, content, role, factType, pinned, tags, image, imageMimeType, parentId, traceNumber, true, listener);
    }

    /**
     * Same as {@link #remember} but the fact is written on the deferred path: the caller
     * owns the refresh cadence and calls {@link #refreshLongTerm} once per batch instead
     * of once per row.
     *
     * @param scope the scope. @param content the memory text.
     * @param role the source turn's role. @param factType the classification (null means
     * {@link FactType#SEMANTIC}). @param pinned explicit pin. @param tags filter tags.
     * @param listener the resolved id.
     */
    public void rememberDeferred(
        final MemoryScope scope, final String content, final String role, final FactType factType,
        final boolean pinned, final Map<String, String> tags, final ActionListener<String> listener
    ) {
        // refresh false selects the DEFERRED path for the fact, with no image and no lineage; the
        // row may not be visible to recall until refreshLongTerm runs.
        remember(scope, content, role, factType, pinned, tags, null, null, null, null, false, listener);
    }

    private void remember(
        final MemoryScope scope,
        final String content,
        final String role,
        final FactType factType,
        final boolean pinned,
        final Map<String, String> tags,
        final byte[] image,
        final String imageMimeType,
        final String parentId,
        final Integer traceNumber,
        final boolean refresh,
        final ActionListener<String> listener
    ) {
        // Only the long-term write follows this choice; the working-tier write below always uses
        // DEFERRED.
        final MemoryStore.WritePath factPath = refresh ? MemoryStore.WritePath.INTERACTIVE : MemoryStore.WritePath.DEFERRED;
        // A null array and a zero-length array both mean no image.
        final boolean hasImage = image != null && image.length > 0;
        // Text is the primary input; an image-only write gets a fixed caption as its text.
        final String text = content != null && !content.isBlank() ? content : hasImage ? imageCaption(imageMimeType, image) : content;
        // Image ids hash scope, MIME and bytes but not the text, so remembering the same image
        // twice in one scope with different content resolves to the same id. When content is blank
        // and there is no image, the blank or null content is still what gets hashed and stored.
        final String id = hasImage ? longTermIdForImage(scope, imageMimeType, image) : MemoryIds.longTermId(scope, text);
        // A text write may duplicate a legacy-format memory; image writes have no legacy id.
        final String legacyId = hasImage ? null : MemoryIds.legacyLongTermId(scope, text);
        // On the image path the bytes are embedded, not the stored text, so the caption or content
        // never influences the vector.
        final EmbeddingInput input = hasImage ? EmbeddingInput.image(image, imageMimeType) : EmbeddingInput.text(text);
        // One instant is shared by the working record and the long-term record's created and
        // last-used times, so both tiers carry the same timestamp.
        final Instant now = Instant.now();
        // Persist the raw turn to the working tier first, THEN embed and write the
        // long-term record.
        final WorkingRecord working = new WorkingRecord(null, scope, role, text,
                PayloadType.CONVERSATIONAL, tags, parentId, traceNumber, now);
        // Order of steps: resolve the model, write the working record, build the long-term record,
        // encode it, write it to the resolved index. The working id returned by indexWorking is
        // not put on the long-term record. Any stage's failure goes straight to
        // listener::onFailure, so a failed working write means no embedding and no long-term
        // write.
        encoders.resolve(scope, ActionListener.<ResolvedModel>wrap(model ->
                store.indexWorking(working, MemoryStore.WritePath.DEFERRED,
                ActionListener.<String>wrap(workingId -> {
                    // Every new fact starts at salience 1.0. A null fact type becomes SEMANTIC.
                    MemoryRecord memory = MemoryRecord.builder()
                        .id(id).scope(scope).memory(text)
                        .factType(factType == null ? FactType.SEMANTIC : factType)
                        .pinned(pinned).tags(tags).salience(1.0f)
                        .createdTime(now).lastUsedTime(now)
                        .build();
                    // The encoder returns the record that is actually written. When legacyId is
                    // null (image writes) the caller's listener is passed straight through.
                    // Otherwise the response is held until the legacy retire attempt finishes, and
                    // the id reported is the one indexLongTerm returned.
                    model.encoder().encode(memory, input, model.usageTag(), ActionListener.<MemoryRecord>wrap(encoded -> {
                        // Write the fact to the resolved encoder's long-term index.
                        store.indexLongTerm(model.longTermIndex(), encoded, factPath, legacyId == null ? listener
                            : ActionListener.<String>wrap(writtenId -> retireLegacy(model.longTermIndex(), legacyId, encoded,
                                () -> listener.onResponse(writtenId)), listener::onFailure));
                    }, listener::onFailure));
                }, listener::onFailure)), listener::onFailure));
    }

    /**
     * Deletes a legacy-format duplicate once the current-format row is written, then
     * fires {@code then}. Best-effort: a failed delete is logged and the current write
     * stands.
     */
    private void retireLegacy(final String longTermIndex, final String legacyId, final MemoryRecord written, final Runnable then) {
        // Both outcomes run then, so the caller always receives the written id and a failed delete
        // never turns into a request failure.
        store.retireLegacyDuplicate(longTermIndex, legacyId, written, ActionListener.wrap(retired -> then.run(), e -> {
            logger.warn("could not retire legacy-format memory id [" + legacyId + "]; a duplicate may remain", e);
            then.run();
        }));
    }

    /**
     * Installs the model-backed distiller (see {@link Distiller}).
     *
     * @param distiller the distiller to back {@code infer} writes.
     */
    public void setDistiller(final Distiller distiller) {
        // No null check: passing null uninstalls the distiller, and inferenceAvailable then
        // reports false.
        this.distiller = distiller;
    }

    /**
     * @return true if an inference distiller is installed; false otherwise, where an
     *         {@code infer} write degrades to a plain turn write.
     */
    public boolean inferenceAvailable() {
        // A single volatile read; the answer can be out of date by the time a later remember reads
        // the field again.
        return distiller != null;
    }

    /**
     * Store one turn, optionally distilling facts from it (see {@link Distiller}).
     * Without {@code infer}, or with no distiller installed, this is exactly
     * {@link #remember}: the turn is recorded verbatim. With {@code infer} on plus a
     * distiller, the raw turn is recorded and a fact-distillation pass is then started
     * on it (per the resolved strategies). A distillation failure is logged but never
     * fails the write.
     *
     * @param scope the scope. @param content the turn text. @param role the source role.
     * @param factType the classification (null means {@link FactType#SEMANTIC}).
     * @param pinned explicit pin. @param tags filter tags. @param image image bytes
     *        (null or empty: text only). @param imageMimeType the MIME type.
     * @param parentId the source working-transcript row id, or null. @param traceNumber the
     *        turn's shared trace number, or null.
     * @param infer when true and a distiller is installed, distill facts from {@code content}.
     * @param strategies blended strategies; null or empty resolves to the defaults.
     * @param listener the id of the recorded turn (the distillation is not awaited).
     */
    public void remember(
        final MemoryScope scope,
        final String content,
        final String role,
        final FactType factType,
        final boolean pinned,
        final Map<String, String> tags,
        final byte[] image,
        final String imageMimeType,
        final String parentId,
        final Integer traceNumber,
        final boolean infer,
        final List<ExtractionStrategy> strategies,
        final ActionListener<String> listener
    ) {
        // The volatile field is read once, so the null check and the distill call use the same
        // instance even if setDistiller runs concurrently.
        final Distiller d = distiller;
        // Inference also needs non-blank text: an image-only call with infer on takes the plain
        // path even when a distiller is installed.
        if (infer && d != null && content != null && !content.isBlank()) {
            // Example: null or List.of() both become ExtractionStrategy.defaults(); a non-empty
            // list is used as given.
            final List<ExtractionStrategy> strat = strategies == null || strategies.isEmpty()
                ? ExtractionStrategy.defaults() : strategies;
            // Distillation starts only after the turn's own write has succeeded; if that write
            // fails, the failure is forwarded and nothing is distilled.
            final ActionListener<String> withInference = ActionListener.<String>wrap(id -> {
                // Only the raw content, as a one-element list, goes to the distiller; its result
                // is discarded and a failure is only logged.
                d.distill(scope, List.of(content), strat,
                    ActionListener.wrap(ignored -> { },
                        e -> logger.warn("infer distillation failed for scope [" + scope.key()
                            + "]; the turn was still recorded", e)));
                // The turn's id is returned as soon as distillation is started, not when it
                // finishes.
                listener.onResponse(id);
            }, listener::onFailure);
            // This overload always takes the INTERACTIVE long-term path.
            remember(scope, content, role, factType, pinned, tags, image, imageMimeType,
                parentId, traceNumber, withInference);
        } else {
            remember(scope, content, role, factType, pinned, tags, image, imageMimeType,
                parentId, traceNumber, listener);
        }
    }

    /**
     * The query-embedded long-term tier fused with BM25 over the same index.
     *
     * @param scope the scope (owns the partition). @param query the query text.
     * @param k the maximum results. @param cfg the fusion configuration. @param listener
     *        fused results, or a failure.
     */
    public void recall(final MemoryScope scope, final String query, final int k, final FusionConfig cfg,
                       final ActionListener<RecallResult> listener) {
        // Null image and MIME type make the multimodal overload embed the query text.
        recall(scope, query, null, null, k, cfg, listener);
    }

    /**
     * Multimodal recall. A non-empty {@code image} is embedded and used as the query
     * embedding; otherwise the text {@code query} is.
     *
     * @param scope the scope. @param query the query text.
     * @param image the image bytes (null or empty: text query). @param imageMimeType the MIME type.
     * @param k the maximum results. @param cfg the fusion configuration. @param listener
     *        fused results, or a failure.
     */
    public void recall(
        final MemoryScope scope,
        final String query,
        final byte[] image,
        final String imageMimeType,
        final int k,
        final FusionConfig cfg,
        final ActionListener<RecallResult> listener
    ) {
        encoders.resolve(scope, ActionListener.<ResolvedModel>wrap(model -> {
            // Image query: embed the image bytes; text query: embed the text.
            if (image != null && image.length > 0) {
                recaller.recall(model.longTermIndex(), scope, EmbeddingInput.image(image, imageMimeType),
                    query, model.encoder(), model.usageTag(), k, cfg, listener);
            } else {
                recaller.recall(model.longTermIndex(), scope, query, model.encoder(), model.usageTag(),
                    k, cfg, listener);
            }
        }, listener::onFailure));
    }

    /**
     * Scope-filtered, tag-filtered paged listing (no relevance scoring).
     *
     * @param scope the scope filter. @param tags tag filters. @param from the page offset.
     * @param size the page size. @param listener the page.
     */
    public void list(final MemoryScope scope, final Map<String, String> tags, final int from, final int size,
                     final ActionListener<List<MemoryRecord>> listener) {
        // Listing goes through the same resolution as writes, so it pages over the index the
        // scope's model writes to; from and size are passed to the store unchanged.
        encoders.resolve(scope, ActionListener.<ResolvedModel>wrap(model ->
                store.listLongTerm(model.longTermIndex(), scope, tags, from, size, listener), listener::onFailure));
    }

    /**
     * Targeted wipe: drop the given ids inside {@code scope} when {@code ids} is
     * non-empty, otherwise drop all long-term records in the scope. Without ids the
     * scope must be non-global, so a request can never wipe all memory.
     *
     * @param scope the wipe filter. @param pinnedExempt preserve pinned rows on a scope wipe.
     * @param ids the ids to delete, or null to wipe the whole (non-global) scope.
     * @param listener the outcome counts.
     */
    public void forget(final MemoryScope scope, final boolean pinnedExempt, final List<String> ids,
                       final ActionListener<MemoryStore.IdDeleteOutcome> listener) {
        // An empty list counts the same as null ids.
        final boolean hasIds = ids != null && !ids.isEmpty();
        // A null scope and a global scope both count as having no scope.
        final boolean hasScope = scope != null && !scope.isGlobal();
        // Example: forget(null, false, null) and forget(global, true, List.of()) both fail here;
        // forget(global, false, List.of("a")) proceeds as an id delete.
        if (!hasIds && !hasScope) {
            listener.onFailure(new IllegalArgumentException(
                    "forget requires a non-global scope or ids so it cannot wipe all memory"));
            return;
        }
        // Ids win when both are given: only the named ids are removed and pinnedExempt is ignored.
        // A null scope is replaced by a scope built with no fields set.
        if (hasIds) {
            // Scoped id delete: always INTERACTIVE (an immediate removal is the point of
            // naming ids).
            store.deleteByIdsInScope(scope == null ? MemoryScope.builder().build() : scope, ids,
                    MemoryStore.WritePath.INTERACTIVE, listener);
        } else {
            // This path does no encoder resolution. The store's count becomes the outcome's first
            // field and the second is fixed at zero.
            store.deleteByScope(scope, pinnedExempt, ActionListener.<Long>wrap(deleted ->
                    listener.onResponse(new MemoryStore.IdDeleteOutcome(deleted, 0L)), listener::onFailure));
        }
    }

    /**
     * Deferred targeted removal: the ids are deleted on the deferred write path, so
     * recalls may still see the removed rows until the next refresh.
     *
     * @param scope the wipe filter. @param ids the ids to delete.
     * @param listener the outcome counts.
     */
    public void forgetDeferred(final MemoryScope scope, final List<String> ids,
                               final ActionListener<MemoryStore.IdDeleteOutcome> listener) {
        // There is no scope-wipe fallback here; without ids the call always fails. A null scope is
        // replaced by an empty built scope, as in forget.
        if (ids != null && !ids.isEmpty()) {
            store.deleteByIdsInScope(scope == null ? MemoryScope.builder().build() : scope, ids,
                    MemoryStore.WritePath.DEFERRED, listener);
            return;
        }
        listener.onFailure(new IllegalArgumentException("forget requires ids"));
    }

    /**
     * Forces a visibility refresh of the org's long-term index, for callers that wrote
     * on the deferred path (e.g. a {@link #rememberDeferred} loop).
     *
     * @param scope any scope the org matches. @param listener completes once visible.
     */
    public void refreshLongTerm(final MemoryScope scope, final ActionListener<Void> listener) {
        // Only the org derived from the scope selects what is refreshed; no encoder resolution
        // happens here.
        store.refreshOrgLongTerm(MemoryStore.orgOf(scope), listener);
    }

    /**
     * The deterministic id for an image memory (scope + MIME + SHA-256). Distinct
     * from {@link MemoryIds#longTermId}, so an image write never collides with a text
     * write.
     */
    private static String longTermIdForImage(final MemoryScope scope, final String imageMimeType, final byte[] image) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The prefix is scope key, "|", MIME type and "|", hashed before the bytes, so
            // identical bytes under another scope or MIME type give another id. A null MIME type
            // hashes the same as an empty one.
            digest.update((scope.key() + "|" + (imageMimeType == null ? "" : imageMimeType) + "|")
                .getBytes(StandardCharsets.UTF_8));
            // digest(image) appends the image bytes and finishes the hash: 32 bytes, giving 64 hex
            // characters after the "m-img-" prefix.
            return "m-img-" + HexFormat.of().formatHex(digest.digest(image));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }

    /** The text stored for an image-only write (a caption, not a description). */
    private static String imageCaption(final String imageMimeType, final byte[] image) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Unlike the id, this hash covers only the image bytes, so the same image gives the
            // same caption in every scope.
            String hex = HexFormat.of().formatHex(digest.digest(image));
            // Keeps the first 12 hex characters (48 bits); a null MIME type prints as "unknown".
            return "[image " + (imageMimeType == null ? "unknown" : imageMimeType)
                + " sha256:" + hex.substring(0, 12) + "]";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }

    /**
     * The short-term transcript for {@code scope}.
     *
     * @param scope the scope whose transcript to read. @param from the page offset.
     * @param size the page size. @param listener the page of working records.
     */
    public void history(final MemoryScope scope, final int from, final int size,
                        final ActionListener<List<WorkingRecord>> listener) {
        // Refresh the org's working index first so recent turns are visible to the read.
        final Runnable read = () -> store.listWorking(scope, from, size, listener);
        // The read runs whether or not the refresh succeeds; a failure is logged at debug with
        // only its toString, without a stack trace.
        store.refreshWorking(MemoryStore.orgOf(scope), ActionListener.wrap(refreshed -> read.run(), e -> { // do not fail the read on a refresh blip
            logger.debug("could not refresh the transcript before reading it: {}", e.toString());
            read.run();
        }));
    }

    /**
     * The audit trail for {@code scope}. Refreshes the audit index first so recent
     * rows are visible before they are read.
     *
     * @param scope the scope whose history to read.
     * @param from the page offset.
     * @param size the page size.
     * @param listener the page of audit records.
     */
    public void audit(final MemoryScope scope, final int from, final int size,
                      final ActionListener<List<AuditRecord>> listener) {
        final Runnable read = () -> store.listAudit(scope, from, size, listener);
        // Same pattern as history: a failed audit refresh is logged and the read still runs, so
        // recent rows may be missing from the page.
        store.refreshAudit(MemoryStore.orgOf(scope), ActionListener.wrap(
            refreshed -> read.run(), e -> {
                logger.debug("could not refresh the audit trail before reading it: {}", e.toString());
                read.run();
            }));
    }

    /** The store backing all three tiers. */
    MemoryStore store() {
        // Package-private, so only code in this package can reach the store directly.
        return store;
    }

    /**
     * The default (un-keyed) encoder. Scoped requests resolve theirs through the
     * {@link EncoderRegistry} instead.
     */
    public Encoder encoder() {
        return encoders.defaultEncoder();
    }

    /** The encoder registry. */
    public EncoderRegistry encoders() {
        return encoders;
    }
}
