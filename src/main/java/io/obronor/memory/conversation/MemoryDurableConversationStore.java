/*
 * Maps durable conversation and message create, read, update, delete, listing and search onto a
 * shared MemoryStore, passing text through ConversationComplianceService on the way in and out.
 * One process-wide instance holds the store, thread context, tenancy config, compliance service
 * and default-org supplier; init must set all five, since every interface method first fails its
 * listener if any is null. Each call builds its scope with scopeFor, from the conversation id, or
 * from null for calls keyed by interaction id or spanning sessions. Records are redacted before
 * they are written, and views and records from get and list calls are redacted before conversion
 * to ConversationMeta and Interaction.
 */
package io.obronor.memory.conversation;

import io.obronor.memory.action.ConversationScopes;
import io.obronor.memory.security.MemoryTenancy;
import io.obronor.memory.security.MemoryTenancyConfigHolder;
import io.obronor.memory.service.ConversationComplianceService;
import io.obronor.memory.service.MemoryStore;
import io.obronor.ml.common.engine.memory.DurableConversationStore;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.action.update.UpdateResponse;
import io.skylite.core.common.concurrent.ThreadContext;
import io.skylite.core.search.SearchRequest;
import io.skylite.memory.model.ConversationMetaView;
import io.skylite.memory.model.MemoryScope;
import io.skylite.memory.model.MessageRecord;
import io.skylite.ml.common.conversation.ConversationMeta;
import io.skylite.ml.common.conversation.Interaction;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Legacy-named wrapper that maps the durable conversation CRUD onto durable
 * memory's session-scoped operations, redacting text on write and read.
 */
public final class MemoryDurableConversationStore implements DurableConversationStore {

    /**
     * Action name passed to MemoryTenancy.effectiveScope for every scope this class builds.
     */
    private static final String ACTION = "cluster:admin/obronor/memory/legacy_conversation";

    /** Default upper bound on the history scan behind {@code getTraces}. */
    private static final int TRACES_LIMIT = 10_000;

    private static final MemoryDurableConversationStore INSTANCE = new MemoryDurableConversationStore();

    /**
     * Volatile so the values init writes are visible to whichever threads later serve requests.
     */
    private volatile MemoryStore store;
    private volatile ThreadContext threadContext;
    private volatile MemoryTenancyConfigHolder tenancyConfig;
    private volatile ConversationComplianceService compliance;
    private volatile Supplier<String> defaultOrg;

    private MemoryDurableConversationStore() {}

    public static MemoryDurableConversationStore getInstance() {
        return INSTANCE;
    }

    public void init(MemoryStore store, ThreadContext threadContext,
                     MemoryTenancyConfigHolder tenancyConfig,
                     ConversationComplianceService compliance,
                     Supplier<String> defaultOrg) {
        this.store = store;
        this.threadContext = threadContext;
        this.tenancyConfig = tenancyConfig;
        this.compliance = compliance;
        this.defaultOrg = defaultOrg;
    }

    /**
     * Returns true only after failing the listener, so each caller returns at once instead of
     * dereferencing a null field.
     */
    private boolean uninitialized(ActionListener<?> listener) {
        if (store == null || threadContext == null
            || tenancyConfig == null || compliance == null || defaultOrg == null) {
            listener.onFailure(new IllegalStateException(
                "MemoryDurableConversationStore used before initialization"));
            return true;
        }
        return false;
    }

    /**
     * Conversation-bound scope: the conversation id is the durable session.
     * The tenant falls back to the default org when the bound scope carries
     * none.
     */
    private MemoryScope scopeFor(String conversationId) {
        MemoryScope requested = MemoryScope.builder().session(conversationId).build();
        MemoryScope bound = MemoryTenancy.effectiveScope(
            threadContext, requested, ACTION, tenancyConfig.get());
        // A null or blank bound tenant falls back to the supplier, which is asked on every call: a
        // bound tenant of " " uses defaultOrg.get(), while "t1" is kept.
        String tenant = (bound.tenant() == null || bound.tenant().isBlank())
            ? defaultOrg.get() : bound.tenant();
        // The session comes from the argument itself, so whatever session the bound scope carries
        // is discarded, and calls passing null get a null session.
        return new MemoryScope(tenant, bound.namespace(), bound.agent(), conversationId, bound.user());
    }

    @Override
    public void createConversation(String name, String applicationType,
                                   Map<String, String> additionalInfos,
                                   ActionListener<String> l) {
        if (uninitialized(l)) return;
        // The new id exists only as the session of the scope stored with the view; the listener
        // receives whatever string indexConversation reports.
        String conversationId = UUID.randomUUID().toString();
        MemoryScope scope = scopeFor(conversationId);
        // One timestamp serves as both created and updated time, so a new conversation shows them
        // equal.
        Instant now = Instant.now();
        // Text fields are redacted before they are stored.
        ConversationMetaView view = new ConversationMetaView(
            scope,
            compliance.redactForWrite(name),
            applicationType,
            compliance.redactForWrite(additionalInfos == null ? Map.of() : additionalInfos),
            now,
            now);
        store.indexConversation(view, l);
    }

    @Override
    public void createInteraction(String conversationId, String input, String promptTemplate,
                                  String response, String origin, Map<String, String> additionalInfo,
                                  String parentInteractionId, Integer traceNumber,
                                  ActionListener<String> l) {
        if (uninitialized(l)) return;
        MemoryScope scope = scopeFor(conversationId);
        // A null additionalInfo becomes an empty map, the id is left null, and the whole record is
        // redacted before indexing.
        MessageRecord message = new MessageRecord(
            null, scope, input, promptTemplate, response, origin,
            additionalInfo == null ? Map.of() : additionalInfo,
            parentInteractionId, traceNumber, Instant.now());
        store.indexMessage(compliance.redactForWrite(message), l);
    }

    @Override
    public void getConversation(String conversationId, ActionListener<ConversationMeta> l) {
        if (uninitialized(l)) return;
        MemoryScope scope = scopeFor(conversationId);
        // Read listeners are wrapped by ConversationScopes.inCallerContext with the thread
        // context, while the update, delete and search paths hand l to the store directly. A null
        // view is passed on as a null result without redaction.
        store.getConversation(scope, conversationId, ConversationScopes.inCallerContext(threadContext, ActionListener.wrap(
            view -> l.onResponse(view == null ? null : toConversationMeta(compliance.redactForRead(view))),
            l::onFailure)));
    }

    @Override
    public void getConversations(int from, int maxResults, ActionListener<List<ConversationMeta>> l) {
        if (uninitialized(l)) return;
        MemoryScope scope = scopeFor(null);
        // from and maxResults reach the store unchanged; each view is redacted and converted in
        // the order returned.
        store.listConversations(scope, from, maxResults, ConversationScopes.inCallerContext(threadContext, ActionListener.wrap(
            views -> {
                List<ConversationMeta> out = new ArrayList<>(views.size());
                for (ConversationMetaView view : views) out.add(toConversationMeta(compliance.redactForRead(view)));
                l.onResponse(out);
            },
            l::onFailure)));
    }

    @Override
    public void updateConversation(String conversationId, Map<String, Object> updateContent,
                                   ActionListener<UpdateResponse> l) {
        if (uninitialized(l)) return;
        MemoryScope scope = scopeFor(conversationId);
        // redactUpdate hands null or empty content back unchanged, so the store receives those as
        // given.
        store.updateConversation(scope, conversationId, redactUpdate(updateContent), l);
    }

    @Override
    public void deleteConversation(String conversationId, ActionListener<Boolean> l) {
        if (uninitialized(l)) return;
        MemoryScope scope = scopeFor(conversationId);
        store.deleteConversation(scope, conversationId, l);
    }

    @Override
    public void getInteraction(String interactionId, ActionListener<Interaction> l) {
        if (uninitialized(l)) return;
        // The interaction id is looked up in a scope with no session; a null record becomes a null
        // result.
        MemoryScope scope = scopeFor(null);
        store.getMessage(scope, interactionId, ConversationScopes.inCallerContext(threadContext, ActionListener.wrap(
            record -> l.onResponse(record == null ? null : toInteraction(compliance.redactForRead(record))),
            l::onFailure)));
    }

    @Override
    public void getInteractions(String conversationId, int from, int maxResults,
                                ActionListener<List<Interaction>> l) {
        if (uninitialized(l)) return;
        MemoryScope scope = scopeFor(conversationId);
        store.listMessages(scope, from, maxResults, ConversationScopes.inCallerContext(threadContext, ActionListener.wrap(
            records -> l.onResponse(toInteractions(records)),
            l::onFailure)));
    }

    @Override
    public void getTraces(String interactionId, int from, int maxResults,
                          ActionListener<List<Interaction>> l) {
        if (uninitialized(l)) return;
        // The parent id alone identifies its trajectory, so the scope carries no session.
        MemoryScope scope = scopeFor(null);
        // from is not applied; a non-positive maxResults falls back to TRACES_LIMIT.
        store.listMessageTraces(scope, interactionId, maxResults <= 0 ? TRACES_LIMIT : maxResults,
            ConversationScopes.inCallerContext(threadContext, ActionListener.wrap(
                traces -> l.onResponse(toInteractions(traces)),
                l::onFailure)));
    }

    @Override
    public void updateInteraction(String interactionId, Map<String, Object> updateContent,
                                  ActionListener<UpdateResponse> l) {
        if (uninitialized(l)) return;
        MemoryScope scope = scopeFor(null);
        store.updateMessage(scope, interactionId, redactUpdate(updateContent), l);
    }

    @Override
    public void searchConversations(SearchRequest request, ActionListener<SearchResponse> l) {
        if (uninitialized(l)) return;
        // Conversation searches are not bound to a single session.
        MemoryScope scope = scopeFor(null);
        // A null request is passed on as a null source rather than rejected here, and the store's
        // search response goes back as it comes.
        store.searchConversationsResponse(scope, request == null ? null : request.source(), l);
    }

    @Override
    public void searchInteractions(String conversationId, SearchRequest request,
                                   ActionListener<SearchResponse> l) {
        if (uninitialized(l)) return;
        MemoryScope scope = scopeFor(conversationId);
        // Unlike searchConversations, the scope carries the conversation id as its session.
        store.searchMessagesResponse(scope, request == null ? null : request.source(), l);
    }

    private List<Interaction> toInteractions(List<MessageRecord> records) {
        // Each record is redacted for read before conversion, and the output keeps the input
        // order.
        List<Interaction> out = new ArrayList<>(records.size());
        for (MessageRecord record : records) out.add(toInteraction(compliance.redactForRead(record)));
        return out;
    }

    private static ConversationMeta toConversationMeta(ConversationMetaView view) {
        // The owning user is taken from the view's scope.
        return new ConversationMeta(view.conversationId(), view.createdTime(),
            view.updatedTime(), view.name(), view.scope().user(), view.additionalInfo());
    }

    private static Interaction toInteraction(MessageRecord record) {
        return new Interaction(record.id(), record.createdTime(), record.conversationId(),
            record.input(), record.promptTemplate(), record.response(), record.origin(),
            record.additionalInfo(), record.parentInteractionId(), record.traceNumber());
    }

    /**
     * Redacts the string and map values of an update payload; other values
     * pass through unchanged.
     */
    private Map<String, Object> redactUpdate(Map<String, Object> updateContent) {
        // Null or empty input is returned as the same instance; otherwise a new map is built and
        // the caller's map is left untouched.
        if (updateContent == null || updateContent.isEmpty()) return updateContent;
        Map<String, Object> out = new HashMap<>(updateContent.size());
        for (Map.Entry<String, Object> e : updateContent.entrySet()) {
            Object v = e.getValue();
            // For example {"name": "n", "additional_info": {"k": 1}, "count": 5} gives a redacted
            // name, a redacted {"k": "1"} and 5 unchanged, because nested maps go through
            // toStringMap so redactForWrite receives string pairs.
            if (v instanceof String s) {
                out.put(e.getKey(), compliance.redactForWrite(s));
            } else if (v instanceof Map<?, ?> m) {
                out.put(e.getKey(), compliance.redactForWrite(toStringMap(m)));
            } else {
                out.put(e.getKey(), v);
            }
        }
        return out;
    }

    private static Map<String, String> toStringMap(Map<?, ?> raw) {
        Map<String, String> out = new HashMap<>(raw.size());
        for (Map.Entry<?, ?> e : raw.entrySet()) {
            // Entries with a null key or value are dropped and the rest are turned into text with
            // String.valueOf, so {"a": 1, "b": null} becomes {"a": "1"}; a nested map or list
            // value becomes its toString text.
            if (e.getKey() != null && e.getValue() != null) {
                out.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        }
        return out;
    }
}
