/*
 * Handles the forget transport action by working out the caller's effective memory scope from the
 * thread context and the tenancy configuration, then asking the memory service to delete the
 * requested ids inside that scope. Both outcomes are audited before the caller is answered. A
 * success reports the deleted count together with the ids that fell outside the scope.
 */
package io.obronor.memory.action;

import io.obronor.memory.security.MemoryTenancy;
import io.obronor.memory.security.MemoryTenancyConfigHolder;
import io.obronor.memory.service.AuditService;
import io.obronor.memory.service.MemoryService;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.support.HandledTransportAction;
import io.skylite.core.common.concurrent.ThreadContext;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.tasks.Task;
import io.skylite.core.transport.TransportService;
import io.skylite.memory.model.AuditOp;
import io.skylite.memory.model.MemoryScope;
import io.skylite.memory.transport.MemoryForgetAction;
import io.skylite.memory.transport.MemoryForgetRequest;
import io.skylite.memory.transport.MemoryForgetResponse;

public class TransportMemoryForgetAction extends HandledTransportAction<MemoryForgetRequest, MemoryForgetResponse> {

    private final MemoryService memoryService;
    private final ThreadContext threadContext;
    private final MemoryTenancyConfigHolder tenancyConfig;
    private final AuditService auditService;

    @Inject
    public TransportMemoryForgetAction(
        TransportService transportService,
        ActionFilters actionFilters,
        MemoryService memoryService,
        MemoryTenancyConfigHolder tenancyConfig,
        AuditService auditService
    ) {
        super(MemoryForgetAction.NAME, transportService, actionFilters, MemoryForgetRequest::new);
        this.memoryService = memoryService;
        this.tenancyConfig = tenancyConfig;
        this.auditService = auditService;
        this.threadContext = transportService.getThreadPool().getThreadContext();
    }

    @Override
    protected void doExecute(Task task, MemoryForgetRequest request, ActionListener<MemoryForgetResponse> listener) {
        // Scope resolution runs on the calling thread and is not wrapped in a try block here, so a
        // runtime exception from it leaves doExecute directly instead of reaching the listener.
        // The action name passed in matches the one registered in the constructor.
        MemoryScope scope = MemoryTenancy.effectiveScope(threadContext, request.scope(), MemoryForgetAction.NAME, tenancyConfig.get());
        memoryService.forget(
            scope,
            request.pinnedExempt(),
            request.ids(),
            ActionListener.wrap(outcome -> {
                // The audit entry is written before the response is sent, so it exists by the time
                // the caller is answered. Its count is the deleted total only; ids outside the
                // scope are not counted.
                auditService.recordOk(AuditOp.FORGET, scope, null, outcome.deleted());
                listener.onResponse(new MemoryForgetResponse(outcome.deleted(), outcome.notInScope()));
            }, e -> {
                // The failure is audited under the same scope before being passed on, so every
                // forget that reaches the service leaves an audit entry, whether it succeeds or
                // fails.
                auditService.recordError(AuditOp.FORGET, scope, null, e);
                listener.onFailure(e);
            })
        );
    }
}
