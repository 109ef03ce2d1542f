/*
 * Creates a conversation in the caller's effective scope under a new id (the id is the conversation's
 * session). Name and additional info are redacted before they are stored; the new id is returned.
 */
package io.obronor.memory.action;

import io.obronor.memory.security.MemoryTenancyConfigHolder;
import io.obronor.memory.service.ConversationComplianceService;
import io.obronor.memory.service.MemoryStore;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.support.HandledTransportAction;
import io.skylite.core.common.concurrent.ThreadContext;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.tasks.Task;
import io.skylite.core.transport.TransportService;
import io.skylite.memory.model.ConversationMetaView;
import io.skylite.memory.model.MemoryScope;
import io.skylite.memory.transport.ConversationCreateAction;
import io.skylite.memory.transport.ConversationCreateRequest;
import io.skylite.memory.transport.ConversationWriteResponse;

import java.time.Instant;
import java.util.UUID;

/**
 * Handles the create action by binding the caller's scope, building the conversation view and
 * indexing it through the store. Each dependency is injected once and kept for the action's life.
 */
public class TransportConversationCreateAction extends HandledTransportAction<ConversationCreateRequest, ConversationWriteResponse> {

    private final MemoryStore store;
    private final ThreadContext threadContext;
    private final MemoryTenancyConfigHolder tenancyConfig;
    private final ConversationComplianceService compliance;

    @Inject
    public TransportConversationCreateAction(
        TransportService transportService,
        ActionFilters actionFilters,
        MemoryStore store,
        MemoryTenancyConfigHolder tenancyConfig,
        ConversationComplianceService compliance
    ) {
        super(ConversationCreateAction.NAME, transportService, actionFilters, ConversationCreateRequest::new);
        this.store = store;
        this.tenancyConfig = tenancyConfig;
        this.compliance = compliance;
        // The thread context comes from the transport service's thread pool, so
        // ConversationScopes.bound reads tenancy from the same context the request runs in.
        this.threadContext = transportService.getThreadPool().getThreadContext();
    }

    @Override
    protected void doExecute(Task task, ConversationCreateRequest request, ActionListener<ConversationWriteResponse> listener) {
        // The id is made before the scope is bound because the bound scope's session is this id. A
        // random UUID keeps a new conversation out of any existing conversation's session.
        String conversationId = UUID.randomUUID().toString();
        MemoryScope scope = ConversationScopes.bound(threadContext, tenancyConfig, request.scope(),
            ConversationCreateAction.NAME, conversationId, listener);
        // bound has already failed the listener when it returns null, so returning here keeps the
        // listener from being answered twice.
        if (scope == null) {
            return;
        }
        // One instant for both times: a new conversation reports them equal.
        Instant now = Instant.now();
        // The view carries the bound scope, so the new conversation is stored under the caller's
        // tenancy with its own id as session.
        ConversationMetaView view = new ConversationMetaView(
            scope,
            compliance.redactForWrite(request.name()),
            request.applicationType(),
            compliance.redactForWrite(request.additionalInfo()),
            now,
            now);
        // The response carries the id the store reports for the indexed view, under the key
        // conversation_id, with result created. A store failure goes straight to the listener.
        store.indexConversation(view, ActionListener.wrap(
            id -> listener.onResponse(new ConversationWriteResponse("conversation_id", id, "created")),
            listener::onFailure));
    }
}
