/*
 * Deletes a conversation of the caller's effective scope together with its messages; 404 when it is
 * absent or outside the scope. A partial delete fails (the store reports it as a 500).
 */
package io.obronor.memory.action;

import io.obronor.memory.security.MemoryTenancyConfigHolder;
import io.obronor.memory.service.MemoryStore;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.support.HandledTransportAction;
import io.skylite.core.common.concurrent.ThreadContext;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.tasks.Task;
import io.skylite.core.transport.TransportService;
import io.skylite.memory.model.MemoryScope;
import io.skylite.memory.transport.ConversationDeleteAction;
import io.skylite.memory.transport.ConversationDeleteRequest;
import io.skylite.memory.transport.ConversationWriteResponse;

/**
 * Handles the delete action in two asynchronous steps: an existence check in the bound scope, then
 * the store's delete of the conversation and its messages.
 */
public class TransportConversationDeleteAction extends HandledTransportAction<ConversationDeleteRequest, ConversationWriteResponse> {

    private final MemoryStore store;
    private final ThreadContext threadContext;
    private final MemoryTenancyConfigHolder tenancyConfig;

    @Inject
    public TransportConversationDeleteAction(
        TransportService transportService,
        ActionFilters actionFilters,
        MemoryStore store,
        MemoryTenancyConfigHolder tenancyConfig
    ) {
        super(ConversationDeleteAction.NAME, transportService, actionFilters, ConversationDeleteRequest::new);
        this.store = store;
        this.tenancyConfig = tenancyConfig;
        this.threadContext = transportService.getThreadPool().getThreadContext();
    }

    @Override
    protected void doExecute(Task task, ConversationDeleteRequest request, ActionListener<ConversationWriteResponse> listener) {
        // The request id is both the conversation to delete and the session of the bound scope, so
        // the lookup and the delete address the same session.
        String conversationId = request.id();
        MemoryScope scope = ConversationScopes.bound(threadContext, tenancyConfig, request.scope(),
            ConversationDeleteAction.NAME, conversationId, listener);
        // A null scope means bound has already failed the listener.
        if (scope == null) {
            return;
        }
        // The existence check runs first, so an absent or out-of-scope id answers 404 from
        // notFound rather than whatever the store's delete would report. The delete only starts
        // inside the check's callback.
        ConversationScopes.ifConversationExists(store, scope, conversationId, listener, () -> {
            // The store's result value is ignored. The response echoes the requested id with
            // result deleted, and any store failure, a partial delete included, reaches the
            // listener unchanged.
            store.deleteConversation(scope, conversationId, ActionListener.wrap(
                deleted -> listener.onResponse(new ConversationWriteResponse("conversation_id", conversationId, "deleted")),
                listener::onFailure));
        });
    }
}
