/*
 * Recalls memories that match a text query and an optional image within the caller's effective
 * scope. The base64 image is decoded first and the scope is resolved next. The memory service must
 * then confirm the scope is ready before recall runs inside that callback, with a fusion setting
 * derived from the request's decay half-life. Successful recalls are audited with their hit count
 * and returned. Failures at either asynchronous stage go to the listener unaudited.
 */
package io.obronor.memory.action;

import io.obronor.memory.security.MemoryTenancy;
import io.obronor.memory.security.MemoryTenancyConfigHolder;
import io.obronor.memory.service.AuditService;
import io.obronor.memory.service.MemoryService;
import io.obronor.memory.service.RecallDecayHolder;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.support.HandledTransportAction;
import io.skylite.core.common.concurrent.ThreadContext;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.tasks.Task;
import io.skylite.core.transport.TransportService;
import io.skylite.memory.model.AuditOp;
import io.skylite.memory.model.MemoryScope;
import io.skylite.memory.transport.MemoryRecallAction;
import io.skylite.memory.transport.MemoryRecallRequest;
import io.skylite.memory.transport.MemoryRecallResponse;

import java.util.Base64;

public class TransportMemoryRecallAction extends HandledTransportAction<MemoryRecallRequest, MemoryRecallResponse> {

    /**
     * Runs both the readiness check and the recall for a scope.
     */
    private final MemoryService memoryService;
    private final ThreadContext threadContext;
    private final MemoryTenancyConfigHolder tenancyConfig;
    private final AuditService auditService;
    /**
     * Supplies the value passed to recall, derived from the request's decay half-life in days.
     */
    private final RecallDecayHolder recallDecay;

    @Inject
    public TransportMemoryRecallAction(
        TransportService transportService,
        ActionFilters actionFilters,
        MemoryService memoryService,
        MemoryTenancyConfigHolder tenancyConfig,
        AuditService auditService,
        RecallDecayHolder recallDecay
    ) {
        super(MemoryRecallAction.NAME, transportService, actionFilters, MemoryRecallRequest::new);
        this.memoryService = memoryService;
        this.tenancyConfig = tenancyConfig;
        this.auditService = auditService;
        this.recallDecay = recallDecay;
        this.threadContext = transportService.getThreadPool().getThreadContext();
    }

    @Override
    protected void doExecute(Task task, MemoryRecallRequest request, ActionListener<MemoryRecallResponse> listener) {
        // The query image arrives base64-encoded.
        byte[] image = request.image() == null ? null : Base64.getDecoder().decode(request.image());
        // Decoding happens before this line, so a malformed base64 image makes Base64 throw
        // IllegalArgumentException out of doExecute before any scope is resolved. A null image
        // skips decoding and is passed on as null. Scope resolution is likewise not caught.
        MemoryScope scope = MemoryTenancy.effectiveScope(threadContext, request.scope(), MemoryRecallAction.NAME, tenancyConfig.get());
        // Recall is nested in the readiness callback, so it runs only after ensureReady succeeds.
        // A readiness failure goes straight to the listener.
        memoryService.ensureReady(scope, ActionListener.wrap(ready -> {
            // The query, decoded image, MIME type and k pass through unchanged. The decay argument
            // is whatever recallDecay returns for the request's half-life value, which may be
            // absent.
            memoryService.recall(
                scope,
                request.query(),
                image,
                request.imageMime(),
                request.k(),
                recallDecay.fusionFor(request.decayHalfLifeDays()),
                ActionListener.wrap(result -> {
                    // The audit count is the number of hits returned, not the k requested. For
                    // example, k 10 with 4 matches records 4.
                    auditService.recordOk(AuditOp.RECALL, scope, null, result.hits().size());
                    listener.onResponse(new MemoryRecallResponse(result));
                }, listener::onFailure)
            );
        }, listener::onFailure));
    }
}
