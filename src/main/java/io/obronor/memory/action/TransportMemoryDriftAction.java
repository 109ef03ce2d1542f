/*
 * Drift check for the caller's effective scope: the scope's indices are made ready (which creates the
 * org's anchors index), then the rails service sets the goal/constraints given and scores the response.
 * The outcome is returned as verdict, score, named anchors and corrective texts. Failures go to the listener.
 */
package io.obronor.memory.action;

import io.obronor.memory.security.MemoryTenancy;
import io.obronor.memory.security.MemoryTenancyConfigHolder;
import io.obronor.memory.service.MemoryService;
import io.obronor.memory.service.RailsService;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.support.HandledTransportAction;
import io.skylite.core.common.concurrent.ThreadContext;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.tasks.Task;
import io.skylite.core.transport.TransportService;
import io.skylite.memory.model.MemoryScope;
import io.skylite.memory.transport.MemoryDriftAction;
import io.skylite.memory.transport.MemoryDriftRequest;
import io.skylite.memory.transport.MemoryDriftResponse;

/**
 * Handles the drift transport action. It resolves the scope, readies the indices, then asks the
 * rails service for a verdict.
 */
public class TransportMemoryDriftAction extends HandledTransportAction<MemoryDriftRequest, MemoryDriftResponse> {

    private final RailsService railsService;
    private final MemoryService memoryService;
    private final ThreadContext threadContext;
    private final MemoryTenancyConfigHolder tenancyConfig;

    @Inject
    public TransportMemoryDriftAction(
        TransportService transportService,
        ActionFilters actionFilters,
        RailsService railsService,
        MemoryService memoryService,
        MemoryTenancyConfigHolder tenancyConfig
    ) {
        super(MemoryDriftAction.NAME, transportService, actionFilters, MemoryDriftRequest::new);
        this.railsService = railsService;
        this.memoryService = memoryService;
        this.tenancyConfig = tenancyConfig;
        // The thread context comes from the transport's thread pool and carries the caller
        // identity that effectiveScope reads.
        this.threadContext = transportService.getThreadPool().getThreadContext();
    }

    @Override
    protected void doExecute(Task task, MemoryDriftRequest request, ActionListener<MemoryDriftResponse> listener) {
        final MemoryScope scope;
        // Resolving the scope can throw, for example when the tenancy check refuses the requested
        // scope. The exception is caught and sent to the listener, so the caller always gets its
        // answer through onFailure instead of a throw.
        try {
            scope = MemoryTenancy.effectiveScope(threadContext, request.scope(), MemoryDriftAction.NAME, tenancyConfig.get());
        } catch (RuntimeException e) {
            listener.onFailure(e);
            return;
        }
        // ensureReady must finish before the check, because the check reads the org's anchors
        // index that it creates. The outcome is then reduced to its signal and corrective texts.
        // Failures from either step reach the listener unchanged.
        memoryService.ensureReady(scope, ActionListener.wrap(ready -> railsService.check(
            scope, request.goal(), request.constraints(), request.response(),
            ActionListener.wrap(
                outcome -> listener.onResponse(new MemoryDriftResponse(outcome.signal(), outcome.correctiveTexts())),
                listener::onFailure)
        ), listener::onFailure));
    }
}
