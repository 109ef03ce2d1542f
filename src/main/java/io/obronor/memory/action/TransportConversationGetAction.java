/*
 * Reads one conversation of the caller's effective scope (session = its id), redacted for the reader;
 * 404 when it is absent or outside the scope.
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
import io.skylite.memory.model.MemoryScope;
import io.skylite.memory.transport.ConversationGetAction;
import io.skylite.memory.transport.ConversationGetRequest;
import io.skylite.memory.transport.ConversationResponse;

/**
 * Serves the get action: bind the scope with the conversation id as session, read the view from
 * the store, then answer 404 or the redacted view.
 */
public class TransportConversationGetAction extends HandledTransportAction<ConversationGetRequest, ConversationResponse> {

    private final MemoryStore store;
    private final ThreadContext threadContext;
    private final MemoryTenancyConfigHolder tenancyConfig;
    private final ConversationComplianceService compliance;

    @Inject
    public TransportConversationGetAction(
        TransportService transportService,
        ActionFilters actionFilters,
        MemoryStore store,
        MemoryTenancyConfigHolder tenancyConfig,
        ConversationComplianceService compliance
    ) {
        super(ConversationGetAction.NAME, transportService, actionFilters, ConversationGetRequest::new);
        this.store = store;
        this.tenancyConfig = tenancyConfig;
        this.compliance = compliance;
        this.threadContext = transportService.getThreadPool().getThreadContext();
    }

    @Override
    protected void doExecute(Task task, ConversationGetRequest request, ActionListener<ConversationResponse> listener) {
        // With the session set to the requested id, the store's lookup is confined to that
        // conversation's session within the caller's tenancy.
        MemoryScope scope = ConversationScopes.bound(threadContext, tenancyConfig, request.scope(),
            ConversationGetAction.NAME, request.id(), listener);
        if (scope == null) {
            // On a refused scope bound has already failed the listener.
            return;
        }
        // The callback is wrapped by inCallerContext because the store's calls clear the thread
        // context. Without it, redactForRead would run without the reader's context.
        store.getConversation(scope, request.id(), ConversationScopes.inCallerContext(threadContext, ActionListener.wrap(view -> {
            // The store reports an absent or out-of-scope conversation as a null view, and this
            // becomes a 404 naming the conversation and its requested id.
            if (view == null) {
                listener.onFailure(ConversationScopes.notFound("conversation", request.id()));
            } else {
                // Redaction is applied here, on the way out, under the caller's restored context,
                // so it is done for this particular reader.
                listener.onResponse(new ConversationResponse(compliance.redactForRead(view)));
            }
        }, listener::onFailure)));
    }
}
