/*
 * Lists the messages of one conversation of the caller's effective scope (traces excluded), oldest first,
 * one page (the store clamps the size), each redacted for the reader.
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
import io.skylite.memory.transport.InteractionListAction;
import io.skylite.memory.transport.InteractionListRequest;
import io.skylite.memory.transport.InteractionListResponse;

/**
 * Serves the message list action: bind the scope with the conversation id as session, page the
 * store's messages, and redact each for the reader.
 */
public class TransportInteractionListAction extends HandledTransportAction<InteractionListRequest, InteractionListResponse> {

    private final MemoryStore store;
    private final ThreadContext threadContext;
    private final MemoryTenancyConfigHolder tenancyConfig;
    private final ConversationComplianceService compliance;

    @Inject
    public TransportInteractionListAction(
        TransportService transportService,
        ActionFilters actionFilters,
        MemoryStore store,
        MemoryTenancyConfigHolder tenancyConfig,
        ConversationComplianceService compliance
    ) {
        super(InteractionListAction.NAME, transportService, actionFilters, InteractionListRequest::new);
        this.store = store;
        this.tenancyConfig = tenancyConfig;
        this.compliance = compliance;
        this.threadContext = transportService.getThreadPool().getThreadContext();
    }

    @Override
    protected void doExecute(Task task, InteractionListRequest request, ActionListener<InteractionListResponse> listener) {
        // The request id is a conversation id. Used as the session, it confines the listing to
        // that conversation's messages.
        MemoryScope scope = ConversationScopes.bound(threadContext, tenancyConfig, request.scope(),
            InteractionListAction.NAME, request.id(), listener);
        if (scope == null) {
            // A null scope means bound has already failed the listener.
            return;
        }
        // No existence check is made, so for an absent conversation this action passes on whatever
        // the store returns rather than raising its own 404. from and size go to the store as
        // given, and the store clamps the size. The caller's context is restored before redaction,
        // and the store's order is kept.
        store.listMessages(scope, request.from(), request.size(), ConversationScopes.inCallerContext(threadContext, ActionListener.wrap(
            records -> listener.onResponse(new InteractionListResponse(records.stream().map(compliance::redactForRead).toList())),
            listener::onFailure)));
    }
}
