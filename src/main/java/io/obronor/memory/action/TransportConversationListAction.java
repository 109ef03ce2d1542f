/*
 * Lists the conversations of the caller's effective scope, most recently updated first, one page (the
 * store clamps the size), each redacted for the reader.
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
import io.skylite.memory.transport.ConversationListAction;
import io.skylite.memory.transport.ConversationListRequest;
import io.skylite.memory.transport.ConversationListResponse;

/**
 * Serves the list action: bind a scope without a session, fetch one page of views from the store
 * and redact each for the reader.
 */
public class TransportConversationListAction extends HandledTransportAction<ConversationListRequest, ConversationListResponse> {

    private final MemoryStore store;
    private final ThreadContext threadContext;
    private final MemoryTenancyConfigHolder tenancyConfig;
    private final ConversationComplianceService compliance;

    @Inject
    public TransportConversationListAction(
        TransportService transportService,
        ActionFilters actionFilters,
        MemoryStore store,
        MemoryTenancyConfigHolder tenancyConfig,
        ConversationComplianceService compliance
    ) {
        super(ConversationListAction.NAME, transportService, actionFilters, ConversationListRequest::new);
        this.store = store;
        this.tenancyConfig = tenancyConfig;
        this.compliance = compliance;
        this.threadContext = transportService.getThreadPool().getThreadContext();
    }

    @Override
    protected void doExecute(Task task, ConversationListRequest request, ActionListener<ConversationListResponse> listener) {
        // The session is null because the read spans every conversation of the scope; passing an
        // id here would narrow the listing to a single session.
        MemoryScope scope = ConversationScopes.bound(threadContext, tenancyConfig, request.scope(),
            ConversationListAction.NAME, null, listener);
        if (scope == null) {
            // A null scope means bound has already failed the listener.
            return;
        }
        // from and size go to the store unchanged, and the store clamps the size. inCallerContext
        // restores the caller's context before the views are redacted, since the store's calls
        // clear it. The stream keeps the store's order, and an empty page gives an empty list.
        store.listConversations(scope, request.from(), request.size(), ConversationScopes.inCallerContext(threadContext, ActionListener.wrap(
            views -> listener.onResponse(new ConversationListResponse(views.stream().map(compliance::redactForRead).toList())),
            listener::onFailure)));
    }
}
