/*
 * Reports the relayout progress for one organisation by passing the request's org to the relayout
 * service and wrapping the status it returns. No scope is resolved from the thread context, and
 * nothing is audited. It shares its request and response types with the relayout action itself.
 */
package io.obronor.memory.action;

import io.obronor.memory.service.RelayoutService;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.support.HandledTransportAction;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.tasks.Task;
import io.skylite.core.transport.TransportService;
import io.skylite.memory.transport.MemoryRelayoutRequest;
import io.skylite.memory.transport.MemoryRelayoutResponse;
import io.skylite.memory.transport.MemoryRelayoutStatusAction;

public class TransportMemoryRelayoutStatusAction extends HandledTransportAction<MemoryRelayoutRequest, MemoryRelayoutResponse> {

    private final RelayoutService relayout;

    @Inject
    public TransportMemoryRelayoutStatusAction(
        TransportService transportService,
        ActionFilters actionFilters,
        RelayoutService relayout
    ) {
        // The request type is the same as the relayout action's, and only its org field is read
        // here.
        super(MemoryRelayoutStatusAction.NAME, transportService, actionFilters, MemoryRelayoutRequest::new);
        this.relayout = relayout;
    }

    @Override
    protected void doExecute(Task task, MemoryRelayoutRequest request, ActionListener<MemoryRelayoutResponse> listener) {
        // On success, the status is wrapped in a response unchanged. A failure is forwarded to the
        // listener as is, without an audit entry.
        relayout.status(
            request.org(),
            ActionListener.wrap(s -> listener.onResponse(new MemoryRelayoutResponse(s)), listener::onFailure)
        );
    }
}
