/*
 * Lists the trace messages of one message in the caller's effective scope, in trace order (at most the
 * store's largest page), each redacted for the reader.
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
import io.skylite.memory.transport.InteractionListResponse;
import io.skylite.memory.transport.InteractionTracesAction;
import io.skylite.memory.transport.InteractionTracesRequest;

/**
 * Serves the traces action: bind a scope with no session, ask the store for one message's traces,
 * and redact each for the reader.
 */
public class TransportInteractionTracesAction extends HandledTransportAction<InteractionTracesRequest, InteractionListResponse> {

    private final MemoryStore store;
    private final ThreadContext threadContext;
    private final MemoryTenancyConfigHolder tenancyConfig;
    private final ConversationComplianceService compliance;

    @Inject
    public TransportInteractionTracesAction(
        TransportService transportService,
        ActionFilters actionFilters,
        MemoryStore store,
        MemoryTenancyConfigHolder tenancyConfig,
        ConversationComplianceService compliance
    ) {
        super(InteractionTracesAction.NAME, transportService, actionFilters, InteractionTracesRequest::new);
        this.store = store;
        this.tenancyConfig = tenancyConfig;
        this.compliance = compliance;
        this.threadContext = transportService.getThreadPool().getThreadContext();
    }

    @Override
    protected void doExecute(Task task, InteractionTracesRequest request, ActionListener<InteractionListResponse> listener) {
        // The session is null because the traces are found through the parent message's id, not
        // through a conversation.
        MemoryScope scope = ConversationScopes.bound(threadContext, tenancyConfig, request.scope(),
            InteractionTracesAction.NAME, null, listener);
        if (scope == null) {
            // A null scope means bound has already failed the listener.
            return;
        }
        // The limit is fixed at MemoryStore.MAX_PAGE_SIZE and no offset is passed, so no paging
        // from the request reaches the store. The callback runs in the caller's restored context,
        // so redaction sees the reader, and the store's order is kept.
        store.listMessageTraces(scope, request.id(), MemoryStore.MAX_PAGE_SIZE, ConversationScopes.inCallerContext(threadContext, ActionListener.wrap(
            traces -> listener.onResponse(new InteractionListResponse(traces.stream().map(compliance::redactForRead).toList())),
            listener::onFailure)));
    }
}
