/*
 * Rolls the caller's aged long-term memories up into one summary memory and deletes the sources.
 * A scope that resolves to global is refused, so a rollup never sweeps every tenant at once. The
 * cut-off is now minus the requested days. Every rollup that reaches the service is audited.
 */
package io.obronor.memory.action;

import io.obronor.memory.security.MemoryTenancy;
import io.obronor.memory.security.MemoryTenancyConfigHolder;
import io.obronor.memory.service.AuditService;
import io.obronor.memory.service.RollupService;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.support.HandledTransportAction;
import io.skylite.core.common.concurrent.ThreadContext;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.tasks.Task;
import io.skylite.core.transport.TransportService;
import io.skylite.memory.model.AuditOp;
import io.skylite.memory.model.MemoryScope;
import io.skylite.memory.transport.MemoryRollupAction;
import io.skylite.memory.transport.MemoryRollupRequest;
import io.skylite.memory.transport.MemoryRollupResponse;

/**
 * Each request resolves its scope from the caller's thread context, turns the requested age into
 * an absolute cut-off, and hands both with the source limit to the rollup service. Both outcomes
 * are audited before the listener is answered.
 */
public class TransportMemoryRollupAction extends HandledTransportAction<MemoryRollupRequest, MemoryRollupResponse> {

    /**
     * 24 × 60 × 60 × 1000. Because it is a long, the day count is multiplied in long arithmetic,
     * so 30 days gives 2,592,000,000 ms without int overflow.
     */
    private static final long DAY_MILLIS = 86_400_000L;

    private final RollupService rollupService;
    /**
     * Taken from the transport service's thread pool in the constructor, and read per request to
     * find who is calling.
     */
    private final ThreadContext threadContext;
    /**
     * get() is called on every request, so a tenancy change applies to the next rollup.
     */
    private final MemoryTenancyConfigHolder tenancyConfig;
    private final AuditService auditService;

    @Inject
    public TransportMemoryRollupAction(
        TransportService transportService,
        ActionFilters actionFilters,
        RollupService rollupService,
        MemoryTenancyConfigHolder tenancyConfig,
        AuditService auditService
    ) {
        super(MemoryRollupAction.NAME, transportService, actionFilters, MemoryRollupRequest::new);
        this.rollupService = rollupService;
        this.tenancyConfig = tenancyConfig;
        this.auditService = auditService;
        this.threadContext = transportService.getThreadPool().getThreadContext();
    }

    @Override
    protected void doExecute(Task task, MemoryRollupRequest request, ActionListener<MemoryRollupResponse> listener) {
        MemoryScope scope = MemoryTenancy.effectiveScope(threadContext, request.scope(), MemoryRollupAction.NAME, tenancyConfig.get());
        if (scope.isGlobal()) {
            listener.onFailure(new IllegalArgumentException(
                "rollup requires a scope: call it as an authenticated user, or name at least one scope field"));
            // Without this return the rollup would still run after the failure had been sent.
            return;
        }
        // With now = 1,000,000,000,000 and 7 days, the cut-off is 1,000,000,000,000 − 604,800,000
        // = 999,395,200,000. Zero days makes the cut-off now.
        long olderThanMillis = System.currentTimeMillis() - request.olderThanDays() * DAY_MILLIS;
        rollupService.rollup(scope, olderThanMillis, request.maxSources(), ActionListener.wrap(result -> {
            // The success record carries the new summary id and the count of deleted sources.
            auditService.recordOk(AuditOp.ROLLUP, scope, result.summaryId(), result.deleted());
            listener.onResponse(new MemoryRollupResponse(result.summaryId(), result.summaryText(), result.deleted(),
                result.sourceIds()));
        }, e -> {
            // A failed rollup has no summary, so the id is null.
            auditService.recordError(AuditOp.ROLLUP, scope, null, e);
            listener.onFailure(e);
        }));
    }
}
