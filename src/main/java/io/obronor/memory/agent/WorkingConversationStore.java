/*
 * Adapts the agent framework's conversation calls onto a shared MemoryStore's working-memory
 * operations through one process-wide instance. init must supply the store, thread context and
 * tenancy config first; every method except createConversation fails its listener with
 * IllegalStateException while any of them is null. Writes pack a turn's input and prompt template
 * into the record's tags beside additionalInfo, and toInteraction strips them back out on read, so
 * both directions depend on INPUT_TAG and PROMPT_TEMPLATE_TAG matching.
 */
package io.obronor.memory.agent;

import io.obronor.memory.security.MemoryTenancy;
import io.obronor.memory.security.MemoryTenancyConfigHolder;
import io.obronor.memory.service.MemoryStore;
import io.obronor.ml.common.action.memory.conversation.CreateConversationResponse;
import io.obronor.ml.common.action.memory.conversation.CreateInteractionResponse;
import io.obronor.ml.common.engine.memory.ConversationStore;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.update.UpdateResponse;
import io.skylite.core.common.concurrent.ThreadContext;
import io.skylite.memory.model.MemoryScope;
import io.skylite.memory.model.PayloadType;
import io.skylite.memory.model.WorkingRecord;
import io.skylite.ml.common.conversation.Interaction;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Routes the agent-framework conversation primitive into working memory:
 * every {@link #createInteraction} turn becomes a {@code WorkingRecord} with
 * the interaction's metadata — including the parent/trace linkage —
 * preserved in its tags.
 *
 * <p>A conversation id is the working session key.</p>
 */
public final class WorkingConversationStore implements ConversationStore {

    /**
     * Action name passed to MemoryTenancy.effectiveScope with every scope this class builds.
     */
    private static final String ACTION = "cluster:admin/obronor/memory/agent_conversation";

    // Internal field names carrying the legacy payload in working tags; stripped on read.
    static final String INPUT_TAG = "input";
    static final String PROMPT_TEMPLATE_TAG = "prompt_template";

    /** Upper bound on the trajectory scan behind {@code getTraces}. */
    private static final int TRACES_LIMIT = 10_000;

    private static final WorkingConversationStore INSTANCE = new WorkingConversationStore();

    /**
     * Volatile so the values init writes are seen by threads that later call the store methods.
     */
    private volatile MemoryStore store;
    private volatile ThreadContext threadContext;
    private volatile MemoryTenancyConfigHolder tenancyConfig;

    private WorkingConversationStore() {}

    public static WorkingConversationStore getInstance() {
        return INSTANCE;
    }

    public void init(MemoryStore store, ThreadContext threadContext,
                     MemoryTenancyConfigHolder tenancyConfig) {
        this.store = store;
        this.threadContext = threadContext;
        this.tenancyConfig = tenancyConfig;
    }

    /**
     * Returns true only after failing the listener, so each caller returns at once instead of
     * touching a null field.
     */
    private boolean uninitialized(ActionListener<?> listener) {
        if (store == null || threadContext == null || tenancyConfig == null) {
            listener.onFailure(new IllegalStateException(
                "WorkingConversationStore used before initialization"));
            return true;
        }
        return false;
    }

    /**
     * The conversation id is the working session; the scope is then bound
     * to the caller's tenancy.
     */
    private MemoryScope scopeFor(String conversationId) {
        // Only the session is requested here; any other scope fields come from effectiveScope.
        // getTraces, updateInteraction and deleteInteractionAndTrace pass null, leaving the
        // session unset.
        MemoryScope requested = MemoryScope.builder().session(conversationId).build();
        return MemoryTenancy.effectiveScope(
            threadContext, requested, ACTION, tenancyConfig.get());
    }

    /**
     * Needs no initialization check because it reads no field; nothing is stored, so the id names
     * nothing until createInteraction writes a turn under it.
     */
    @Override
    public void createConversation(String name, String applicationType,
                                  ActionListener<CreateConversationResponse> listener) {
        // No persistence: the conversation id IS the working session,
        // created by its first turn.
        listener.onResponse(new CreateConversationResponse(UUID.randomUUID().toString()));
    }

    @Override
    public void createInteraction(String conversationId, String input, String promptTemplate,
                                  String response, String origin, Map<String, String> additionalInfo,
                                  String parentIntId, Integer traceNum,
                                  ActionListener<CreateInteractionResponse> listener) {
        if (uninitialized(listener)) return;
        MemoryScope scope = scopeFor(conversationId);
        Map<String, String> tags = new HashMap<>();
        // additionalInfo goes in first, so a non-null input or promptTemplate overwrites an entry
        // of the same name; with a null input such an entry survives and is read back as the
        // input.
        if (additionalInfo != null) tags.putAll(additionalInfo);
        if (input != null) tags.put(INPUT_TAG, input);
        if (promptTemplate != null) tags.put(PROMPT_TEMPLATE_TAG, promptTemplate);
        // The id is left null for the store to assign; a null response is stored as empty content,
        // so it reads back as "".
        WorkingRecord turn = new WorkingRecord(
            null, scope, origin, response == null ? "" : response, PayloadType.CONVERSATIONAL,
            tags, parentIntId, traceNum, Instant.now());
        // Indexing starts only after ensureWorking for the scope's org succeeds; a failure at
        // either step reaches the listener, and on success it gets the id indexWorking reports.
        store.ensureWorking(MemoryStore.orgOf(scope), ActionListener.wrap(
            ready -> store.indexWorking(turn, ActionListener.wrap(
                id -> listener.onResponse(new CreateInteractionResponse(id)),
                listener::onFailure)),
            listener::onFailure));
    }

    @Override
    public void getFinalInteractions(String conversationId, int lastNInteraction,
                                     ActionListener<List<Interaction>> listener) {
        if (uninitialized(listener)) return;
        MemoryScope scope = scopeFor(conversationId);
        // lastNInteraction goes straight to the store, and each returned record is labelled with
        // the requested conversationId.
        store.listFinalTurns(scope, lastNInteraction, ActionListener.wrap(
            turns -> {
                List<Interaction> out = new ArrayList<>(turns.size());
                for (WorkingRecord turn : turns) out.add(toInteraction(conversationId, turn));
                listener.onResponse(out);
            },
            listener::onFailure));
    }

    @Override
    public void getTraces(String parentInteractionId, ActionListener<List<Interaction>> listener) {
        if (uninitialized(listener)) return;
        // The parent id alone identifies its trajectory; the scope carries no session.
        MemoryScope scope = scopeFor(null);
        store.listTracesByParent(scope, parentInteractionId, TRACES_LIMIT, ActionListener.wrap(
            turns -> {
                List<Interaction> out = new ArrayList<>(turns.size());
                // The request scope had no session, so each interaction's conversation id comes
                // from the session stored on its own record.
                for (WorkingRecord turn : turns) out.add(toInteraction(turn.scope().session(), turn));
                listener.onResponse(out);
            },
            listener::onFailure));
    }

    @Override
    public void updateInteraction(String interactionId, Map<String, Object> updateContent,
                                  ActionListener<UpdateResponse> listener) {
        if (uninitialized(listener)) return;
        // Only the response text is applied; it maps onto the working content field.
        MemoryScope scope = scopeFor(null);
        // Other keys in updateContent are ignored. Map.of rejects null values, so a missing or
        // null response becomes "": {"response": null} yields {"content": ""}.
        Object aiResponse = updateContent.get("response");
        Map<String, Object> doc = Map.of("content", aiResponse == null ? "" : aiResponse);
        store.updateWorking(scope, interactionId, doc, listener);
    }

    @Override
    public void deleteInteractionAndTrace(String interactionId, ActionListener<Boolean> listener) {
        if (uninitialized(listener)) return;
        store.deleteWorkingTurn(scopeFor(null), interactionId, listener);
    }

    private static Interaction toInteraction(String conversationId, WorkingRecord turn) {
        // Copied so removing the two internal tags leaves the record's own map intact; what
        // remains becomes the interaction's additional info.
        Map<String, String> tags = new HashMap<>(turn.tags());
        String input = tags.remove(INPUT_TAG);
        String promptTemplate = tags.remove(PROMPT_TEMPLATE_TAG);
        return new Interaction(turn.id(), turn.createdTime(), conversationId,
            input, promptTemplate, turn.content(), turn.role(), tags,
            turn.parentId(), turn.traceNumber());
    }
}
