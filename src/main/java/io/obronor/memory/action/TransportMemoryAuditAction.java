/*
 * Pages the audit trail of the caller's effective scope, newest first. A successful read is itself
 * audited (a read op, recorded only when reads are) with the number of records returned.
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
import io.skylite.memory.transport.MemoryAuditAction;
import io.skylite.memory.transport.MemoryAuditRequest;
import io.skylite.memory.transport.MemoryAuditResponse;

/**
 * Serves the audit action through MemoryService rather than the store, and records its own
 * successful read through AuditService.
 */
public class TransportMemoryAuditAction extends HandledTransportAction<MemoryAuditRequest, MemoryAuditResponse> {

    private final MemoryService memoryService;
    private final ThreadContext threadContext;
    private final MemoryTenancyConfigHolder tenancyConfig;
    private final AuditService auditService;

    @Inject
    public TransportMemoryAuditAction(
        TransportService transportService,
        ActionFilters actionFilters,
        MemoryService memoryService,
        MemoryTenancyConfigHolder tenancyConfig,
        AuditService auditService
    ) {
        super(MemoryAuditAction.NAME, transportService, actionFilters, MemoryAuditRequest::new);
        this.memoryService = memoryService;
        this.tenancyConfig = tenancyConfig;
        this.auditService = auditService;
        this.threadContext = transportService.getThreadPool().getThreadContext();
    }

    @Override
    protected void doExecute(Task task, MemoryAuditRequest request, ActionListener<MemoryAuditResponse> listener) {
        // The scope is resolved directly with effectiveScope rather than ConversationScopes.bound,
        // so no session is set and the read covers the whole effective scope.
        MemoryScope scope = MemoryTenancy.effectiveScope(threadContext, request.scope(), MemoryAuditAction.NAME, tenancyConfig.get());
        // from and size are passed unchanged to the service's audit read.
        memoryService.audit(scope, request.from(), request.size(), ActionListener.wrap(records -> {
            // The audit entry is written before the response is sent, with a null third argument
            // and the count of records returned. For example, a page of 20 records is recorded as
            // 20. A failed read records nothing here.
            auditService.recordOk(AuditOp.AUDIT, scope, null, records.size());
            listener.onResponse(new MemoryAuditResponse(records));
        }, listener::onFailure));
    }
}
