/*
 * Runs a search source (query, from, size) over the conversations of the caller's effective scope, most
 * recently updated first, and returns the rows redacted for the reader.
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
import io.skylite.memory.transport.ConversationListResponse;
import io.skylite.memory.transport.SearchConversationsAction;
import io.skylite.memory.transport.SearchConversationsRequest;

/**
 * A request binds a scope first and searches only if one comes back. The store's answer goes back
 * through the caller's thread context, and each row is redacted before it is returned.
 */
public class TransportSearchConversationsAction extends HandledTransportAction<SearchConversationsRequest, ConversationListResponse> {

    private final MemoryStore store;
    private final ThreadContext threadContext;
    private final MemoryTenancyConfigHolder tenancyConfig;
    /**
     * Applied to every row of a successful search, one view at a time.
     */
    private final ConversationComplianceService compliance;

    @Inject
    public TransportSearchConversationsAction(
        TransportService transportService,
        ActionFilters actionFilters,
        MemoryStore store,
        MemoryTenancyConfigHolder tenancyConfig,
        ConversationComplianceService compliance
    ) {
        super(SearchConversationsAction.NAME, transportService, actionFilters, SearchConversationsRequest::new);
        this.store = store;
        this.tenancyConfig = tenancyConfig;
        this.compliance = compliance;
        this.threadContext = transportService.getThreadPool().getThreadContext();
    }

    @Override
    protected void doExecute(Task task, SearchConversationsRequest request, ActionListener<ConversationListResponse> listener) {
        // The id argument is null because this search spans every conversation in the scope. bound
        // is given the listener, and on a null scope nothing in this method answers it.
        MemoryScope scope = ConversationScopes.bound(threadContext, tenancyConfig, request.scope(),
            SearchConversationsAction.NAME, null, listener);
        if (scope == null) {
            return;
        }
        // The store's callback is wrapped by ConversationScopes.inCallerContext with this node's
        // thread context before the views are mapped through redactForRead. An empty result gives
        // an empty list, and a failure goes straight to the listener unredacted.
        store.searchConversations(scope, request.source(), ConversationScopes.inCallerContext(threadContext, ActionListener.wrap(
            views -> listener.onResponse(new ConversationListResponse(views.stream().map(compliance::redactForRead).toList())),
            listener::onFailure)));
    }
}
