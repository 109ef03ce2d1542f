/*
 * Looks up the state of a learn job by id for the caller's effective scope. The scope is resolved
 * on the transport thread, resolution errors are reported through the listener, and a scope that
 * resolves to global is rejected before any lookup. The status call is then handed to the generic
 * thread pool under the caller's preserved thread context, and the learn service fills the
 * listener. Nothing is audited for a status check.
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
import io.skylite.memory.transport.MemoryLearnJobRequest;
import io.skylite.memory.transport.MemoryLearnResponse;
import io.skylite.memory.transport.MemoryLearnStatusAction;

public class TransportMemoryLearnStatusAction extends HandledTransportAction<MemoryLearnJobRequest, MemoryLearnResponse> {

    private final LearnService learnService;
    private final ThreadPool threadPool;
    private final ThreadContext threadContext;
    private final MemoryTenancyConfigHolder tenancyConfig;

    @Inject
    public TransportMemoryLearnStatusAction(
        TransportService transportService,
        ActionFilters actionFilters,
        LearnService learnService,
        MemoryTenancyConfigHolder tenancyConfig
    ) {
        super(MemoryLearnStatusAction.NAME, transportService, actionFilters, MemoryLearnJobRequest::new);
        this.learnService = learnService;
        this.tenancyConfig = tenancyConfig;
        this.threadPool = transportService.getThreadPool();
        this.threadContext = threadPool.getThreadContext();
    }

    @Override
    protected void doExecute(Task task, MemoryLearnJobRequest request, ActionListener<MemoryLearnResponse> listener) {
        final MemoryScope scope;
        try {
            // Catching here turns a scope resolution error into a failure response instead of an
            // exception thrown from doExecute.
            scope = MemoryTenancy.effectiveScope(threadContext, request.scope(), MemoryLearnStatusAction.NAME, tenancyConfig.get());
        } catch (RuntimeException e) {
            listener.onFailure(e);
            return;
        }
        // Status lookups also require a non-global scope, so the learn service always receives a
        // scope narrowed by the caller's identity or by a named field, together with the job id.
        if (scope.isGlobal()) {
            listener.onFailure(
                new IllegalArgumentException(
                    "learn/status requires a scope: call it as an authenticated user, or name at least one scope field"
                )
            );
            return;
        }
        // Running on the generic pool keeps the status lookup off the transport thread.
        // preserveContext makes the worker see the same thread context as the incoming request.
        threadPool.generic().execute(threadContext.preserveContext(() -> learnService.status(scope, request.jobId(), listener)));
    }
}
