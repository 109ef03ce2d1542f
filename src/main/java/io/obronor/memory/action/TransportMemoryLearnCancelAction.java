/*
 * Cancels a learn job by id for the caller's effective scope, with the same gatekeeping as
 * starting a job. The scope is resolved on the transport thread, any resolution error goes to the
 * listener, and a global scope is rejected. The cancel call then runs on the generic thread pool
 * under the caller's preserved thread context, and the learn service answers the listener. The
 * reply reuses the learn response type.
 */
package io.obronor.memory.action;

import io.obronor.memory.security.MemoryTenancy;
import io.obronor.memory.security.MemoryTenancyConfigHolder;
import io.obronor.memory.service.LearnService;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.support.HandledTransportAction;
import io.skylite.core.common.concurrent.ThreadContext;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.tasks.Task;
import io.skylite.core.threadpool.ThreadPool;
import io.skylite.core.transport.TransportService;
import io.skylite.memory.model.MemoryScope;
import io.skylite.memory.transport.MemoryLearnCancelAction;
import io.skylite.memory.transport.MemoryLearnJobRequest;
import io.skylite.memory.transport.MemoryLearnResponse;

public class TransportMemoryLearnCancelAction extends HandledTransportAction<MemoryLearnJobRequest, MemoryLearnResponse> {

    private final LearnService learnService;
    private final ThreadPool threadPool;
    private final ThreadContext threadContext;
    private final MemoryTenancyConfigHolder tenancyConfig;

    @Inject
    public TransportMemoryLearnCancelAction(
        TransportService transportService,
        ActionFilters actionFilters,
        LearnService learnService,
        MemoryTenancyConfigHolder tenancyConfig
    ) {
        super(MemoryLearnCancelAction.NAME, transportService, actionFilters, MemoryLearnJobRequest::new);
        this.learnService = learnService;
        this.tenancyConfig = tenancyConfig;
        this.threadPool = transportService.getThreadPool();
        this.threadContext = threadPool.getThreadContext();
    }

    @Override
    protected void doExecute(Task task, MemoryLearnJobRequest request, ActionListener<MemoryLearnResponse> listener) {
        final MemoryScope scope;
        // Resolution failures are caught and reported through the listener, so a bad scope never
        // throws out of doExecute.
        try {
            scope = MemoryTenancy.effectiveScope(threadContext, request.scope(), MemoryLearnCancelAction.NAME, tenancyConfig.get());
        } catch (RuntimeException e) {
            listener.onFailure(e);
            return;
        }
        // Cancelling is refused when the scope resolves to global. Only a request tied to a user
        // or to at least one scope field reaches the learn service, which receives that scope
        // along with the job id.
        if (scope.isGlobal()) {
            listener.onFailure(
                new IllegalArgumentException(
                    "learn/cancel requires a scope: call it as an authenticated user, or name at least one scope field"
                )
            );
            return;
        }
        // The job id comes straight from the request. preserveContext carries the current thread
        // context onto the generic worker, so the cancel call sees the same caller as the request
        // did.
        threadPool.generic().execute(threadContext.preserveContext(() -> learnService.cancel(scope, request.jobId(), listener)));
    }
}
