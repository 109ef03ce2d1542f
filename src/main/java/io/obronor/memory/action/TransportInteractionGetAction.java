/*
 * Reads one message by id in the caller's effective scope, redacted for the reader; 404 when it is absent
 * or outside the scope.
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
import io.skylite.memory.transport.InteractionGetAction;
import io.skylite.memory.transport.InteractionGetRequest;
import io.skylite.memory.transport.InteractionResponse;

/**
 * Serves the get-message action: bind a scope with no session, fetch the record by id, then answer
 * 404 or the record redacted for the reader.
 */
public class TransportInteractionGetAction extends HandledTransportAction<InteractionGetRequest, InteractionResponse> {

    private final MemoryStore store;
    private final ThreadContext threadContext;
    private final MemoryTenancyConfigHolder tenancyConfig;
    private final ConversationComplianceService compliance;

    @Inject
    public TransportInteractionGetAction(
        TransportService transportService,
        ActionFilters actionFilters,
        MemoryStore store,
        MemoryTenancyConfigHolder tenancyConfig,
        ConversationComplianceService compliance
    ) {
        super(InteractionGetAction.NAME, transportService, actionFilters, InteractionGetRequest::new);
        this.store = store;
        this.tenancyConfig = tenancyConfig;
        this.compliance = compliance;
        this.threadContext = transportService.getThreadPool().getThreadContext();
    }

    @Override
    protected void doExecute(Task task, InteractionGetRequest request, ActionListener<InteractionResponse> listener) {
        // The session is null because the call addresses a message by its own id, not through its
        // conversation. The scope still limits the lookup to the caller's tenancy.
        MemoryScope scope = ConversationScopes.bound(threadContext, tenancyConfig, request.scope(),
            InteractionGetAction.NAME, null, listener);
        if (scope == null) {
            // A null scope means bound has already failed the listener.
            return;
        }
        // inCallerContext puts back the caller's thread context, which the store's calls clear,
        // before the callback runs, so redactForRead sees the reader.
        store.getMessage(scope, request.id(), ConversationScopes.inCallerContext(threadContext, ActionListener.wrap(record -> {
            // A null record stands for a message that is either absent or outside the scope; both
            // are answered as a 404 naming the requested message id.
            if (record == null) {
                listener.onFailure(ConversationScopes.notFound("message", request.id()));
            } else {
                listener.onResponse(new InteractionResponse(compliance.redactForRead(record)));
            }
        }, listener::onFailure)));
    }
}
