/*
 * Lists stored memories for the caller's effective scope, filtered by tags and paged by from and
 * size. After the scope is resolved, the memory service must first report the scope ready. Only
 * then is the list call made inside that success callback. A successful page is audited with its
 * entry count and returned. A failure at either stage goes straight to the listener without an
 * audit entry.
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
import io.skylite.memory.transport.MemoryListAction;
import io.skylite.memory.transport.MemoryListRequest;
import io.skylite.memory.transport.MemoryListResponse;

public class TransportMemoryListAction extends HandledTransportAction<MemoryListRequest, MemoryListResponse> {

    private final MemoryService memoryService;
    private final ThreadContext threadContext;
    private final MemoryTenancyConfigHolder tenancyConfig;
    private final AuditService auditService;

    @Inject
    public TransportMemoryListAction(
        TransportService transportService,
        ActionFilters actionFilters,
        MemoryService memoryService,
        MemoryTenancyConfigHolder tenancyConfig,
        AuditService auditService
    ) {
        super(MemoryListAction.NAME, transportService, actionFilters, MemoryListRequest::new);
        this.memoryService = memoryService;
        this.tenancyConfig = tenancyConfig;
        this.auditService = auditService;
        this.threadContext = transportService.getThreadPool().getThreadContext();
    }

    @Override
    protected void doExecute(Task task, MemoryListRequest request, ActionListener<MemoryListResponse> listener) {
        // This call is not guarded by a try block, so a runtime exception during scope resolution
        // propagates out of doExecute rather than reaching the listener.
        MemoryScope scope = MemoryTenancy.effectiveScope(threadContext, request.scope(), MemoryListAction.NAME, tenancyConfig.get());
        // Listing is nested inside the success callback of ensureReady, so it never starts before
        // readiness is confirmed. A readiness failure is forwarded to the listener, and no list
        // call is made.
        memoryService.ensureReady(scope, ActionListener.wrap(ready -> {
            memoryService.list(
                scope,
                request.tags(),
                request.from(),
                request.size(),
                ActionListener.wrap(memories -> {
                    // Only successful lists are audited, and the count is the number of memories
                    // in the returned page. For example, with size 20 and 7 matches after from,
                    // the audit records 7.
                    auditService.recordOk(AuditOp.LIST, scope, null, memories.size());
                    listener.onResponse(new MemoryListResponse(memories));
                }, listener::onFailure)
            );
        }, listener::onFailure));
    }
}
