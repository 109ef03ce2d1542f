/*
 * Starts a learn job for the caller's effective scope and refuses any request that resolves to the
 * global scope. Resolution and the global check run on the transport thread, and both report
 * errors through the listener. The start itself is handed to the generic thread pool with the
 * current thread context carried along. The learn service answers the listener directly, and no
 * audit entry is written in this action.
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
import io.skylite.memory.transport.MemoryLearnAction;
import io.skylite.memory.transport.MemoryLearnRequest;
import io.skylite.memory.transport.MemoryLearnResponse;

public class TransportMemoryLearnAction extends HandledTransportAction<MemoryLearnRequest, MemoryLearnResponse> {

    private final LearnService learnService;
    private final ThreadPool threadPool;
    private final ThreadContext threadContext;
    private final MemoryTenancyConfigHolder tenancyConfig;

    @Inject
    public TransportMemoryLearnAction(
        TransportService transportService,
        ActionFilters actionFilters,
        LearnService learnService,
        MemoryTenancyConfigHolder tenancyConfig
    ) {
        super(MemoryLearnAction.NAME, transportService, actionFilters, MemoryLearnRequest::new);
        this.learnService = learnService;
        this.tenancyConfig = tenancyConfig;
        this.threadPool = transportService.getThreadPool();
        this.threadContext = threadPool.getThreadContext();
    }

    @Override
    protected void doExecute(Task task, MemoryLearnRequest request, ActionListener<MemoryLearnResponse> listener) {
        final MemoryScope scope;
        // A runtime failure while resolving the scope is caught and sent to the listener, so the
        // caller gets a failure response instead of an exception escaping doExecute.
        try {
            scope = MemoryTenancy.effectiveScope(threadContext, request.scope(), MemoryLearnAction.NAME, tenancyConfig.get());
        } catch (RuntimeException e) {
            listener.onFailure(e);
            return;
        }
        // A global scope means that neither an authenticated caller nor any scope field in the
        // request narrowed it. Learning is rejected in that case rather than run across every
        // memory.
        if (scope.isGlobal()) {
            listener.onFailure(
                new IllegalArgumentException(
                    "learn requires a scope: call it as an authenticated user, or name at least one scope field"
                )
            );
            return;
        }
        // preserveContext captures the current thread context so the learn service runs on the
        // generic worker with the same caller headers. Without it, the worker would run with
        // whatever context that thread already holds.
        threadPool.generic().execute(threadContext.preserveContext(() -> learnService.start(scope, request, listener)));
    }
}
