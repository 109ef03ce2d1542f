/*
 * Writes one memory for the caller's effective scope. The base64 image is decoded first and the
 * scope resolved next; once the scope's indices are ready, the memory service embeds and stores the
 * memory (and starts fact distillation when asked). Every write that reaches the service is audited,
 * success with the new id, failure with its message.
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
import io.skylite.memory.transport.MemoryRememberAction;
import io.skylite.memory.transport.MemoryRememberRequest;
import io.skylite.memory.transport.MemoryWriteResponse;

import java.util.Base64;

public class TransportMemoryRememberAction extends HandledTransportAction<MemoryRememberRequest, MemoryWriteResponse> {

    private final MemoryService memoryService;
    private final ThreadContext threadContext;
    private final MemoryTenancyConfigHolder tenancyConfig;
    private final AuditService auditService;

    @Inject
    public TransportMemoryRememberAction(
        TransportService transportService,
        ActionFilters actionFilters,
        MemoryService memoryService,
        MemoryTenancyConfigHolder tenancyConfig,
        AuditService auditService
    ) {
        super(MemoryRememberAction.NAME, transportService, actionFilters, MemoryRememberRequest::new);
        this.memoryService = memoryService;
        this.tenancyConfig = tenancyConfig;
        this.auditService = auditService;
        this.threadContext = transportService.getThreadPool().getThreadContext();
    }

    @Override
    protected void doExecute(Task task, MemoryRememberRequest request, ActionListener<MemoryWriteResponse> listener) {
        // A malformed base64 image is an IllegalArgumentException (400) before anything is written.
        byte[] image = request.image() == null || request.image().isBlank() ? null : Base64.getDecoder().decode(request.image());
        MemoryScope scope = MemoryTenancy.effectiveScope(threadContext, request.scope(), MemoryRememberAction.NAME, tenancyConfig.get());
        memoryService.ensureReady(scope, ActionListener.wrap(ready -> memoryService.remember(
            scope,
            request.content(),
            request.role(),
            request.factType(),
            request.pinned(),
            request.tags(),
            image,
            request.imageMime(),
            request.parentId(),
            request.traceNumber(),
            request.infer(),
            request.strategies(),
            ActionListener.wrap(id -> {
                auditService.recordOk(AuditOp.REMEMBER, scope, id, 1);
                listener.onResponse(new MemoryWriteResponse(id));
            }, e -> {
                auditService.recordError(AuditOp.REMEMBER, scope, null, e);
                listener.onFailure(e);
            })
        ), listener::onFailure));
    }
}
