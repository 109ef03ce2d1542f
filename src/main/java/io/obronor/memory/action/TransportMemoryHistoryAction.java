/*
 * Serves a page of stored conversation turns for one scope. The request's scope is first passed
 * through MemoryTenancy.effectiveScope together with the thread context, this action's name and
 * the current tenancy config. MemoryService.history is then queried with the request's from and
 * size. On success an audit record is written before the response is sent. A failure from the
 * history lookup goes straight to the listener without an audit record.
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
import io.skylite.memory.transport.MemoryHistoryAction;
import io.skylite.memory.transport.MemoryHistoryRequest;
import io.skylite.memory.transport.MemoryHistoryResponse;

/**
 * Lists the raw conversation turns for the caller's scoped conversation.
 *
 * <p>The caller's {@code scope} is resolved to the authenticated identity
 * ({@link MemoryTenancy#effectiveScope}) before the store runs.
 *
 * <p>Emits a {@code HISTORY} audit event with the returned page size.
 */
public class TransportMemoryHistoryAction extends HandledTransportAction<MemoryHistoryRequest, MemoryHistoryResponse> {

    private final MemoryService memoryService;
    private final ThreadContext threadContext;
    /**
     * Holds the tenancy config; get() is called on every request, so each call uses the config in
     * force at that moment rather than a copy taken at construction.
     */
    private final MemoryTenancyConfigHolder tenancyConfig;
    private final AuditService auditService;

    @Inject
    public TransportMemoryHistoryAction(TransportService transportService,
                                        ActionFilters actionFilters,
                                        MemoryService memoryService,
                                        MemoryTenancyConfigHolder tenancyConfig,
                                        AuditService auditService) {
        super(MemoryHistoryAction.NAME, transportService, actionFilters, MemoryHistoryRequest::new);
        this.memoryService = memoryService;
        this.tenancyConfig = tenancyConfig;
        this.auditService = auditService;
        // Taken once from the transport service's thread pool and handed to effectiveScope on
        // every request.
        this.threadContext = transportService.getThreadPool().getThreadContext();
    }

    @Override
    protected void doExecute(Task task, MemoryHistoryRequest request,
                             ActionListener<MemoryHistoryResponse> listener) {
        // Computed once and reused for both the store query and the audit record, so both always
        // name the same scope and never the raw request scope.
        MemoryScope scope = MemoryTenancy.effectiveScope(threadContext, request.scope(),
                MemoryHistoryAction.NAME, tenancyConfig.get());
        memoryService.history(scope, request.from(), request.size(),
                ActionListener.wrap(turns -> {
                    // The count is the size of the returned page, not a total; an empty page
                    // records 0.
                    auditService.recordOk(AuditOp.HISTORY, scope, null,
                            turns.size());
                    // The response is sent only after recordOk returns.
                    listener.onResponse(new MemoryHistoryResponse(turns));
                }, listener::onFailure));
    }
}
