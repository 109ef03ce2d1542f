/*
 * Runs a relayout for one organisation and audits the outcome. Unlike the memory actions, it does
 * not consult the thread context or the tenancy configuration. The org named in the request is
 * used directly, both for the relayout service and as the tenant of the scope under which audit
 * entries are filed. On success, the status is wrapped into a response whose migrated count is
 * audited.
 */
package io.obronor.memory.action;

import io.obronor.memory.service.AuditService;
import io.obronor.memory.service.RelayoutService;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.support.HandledTransportAction;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.tasks.Task;
import io.skylite.core.transport.TransportService;
import io.skylite.memory.model.AuditOp;
import io.skylite.memory.model.MemoryScope;
import io.skylite.memory.transport.MemoryRelayoutAction;
import io.skylite.memory.transport.MemoryRelayoutRequest;
import io.skylite.memory.transport.MemoryRelayoutResponse;

public class TransportMemoryRelayoutAction extends HandledTransportAction<MemoryRelayoutRequest, MemoryRelayoutResponse> {

    private final RelayoutService relayout;
    private final AuditService auditService;

    @Inject
    public TransportMemoryRelayoutAction(
        TransportService transportService,
        ActionFilters actionFilters,
        RelayoutService relayout,
        AuditService auditService
    ) {
        super(MemoryRelayoutAction.NAME, transportService, actionFilters, MemoryRelayoutRequest::new);
        this.relayout = relayout;
        this.auditService = auditService;
    }

    @Override
    protected void doExecute(Task task, MemoryRelayoutRequest request, ActionListener<MemoryRelayoutResponse> listener) {
        String org = request.org();
        // The scope holds only the tenant, set to the request's org. It serves purely as the audit
        // label, while the relayout service receives the bare org string.
        MemoryScope orgScope = MemoryScope.builder().tenant(org).build();
        relayout.run(org, ActionListener.wrap(status -> {
            MemoryRelayoutResponse response = new MemoryRelayoutResponse(status);
            // The response is built first because the audited count is read from
            // response.migrated() rather than from the raw status.
            auditService.recordOk(AuditOp.RELAYOUT, orgScope, null, response.migrated());
            listener.onResponse(response);
        }, e -> {
            // Failures are audited under the same org scope before being forwarded, so each
            // relayout attempt that reaches the service is recorded.
            auditService.recordError(AuditOp.RELAYOUT, orgScope, null, e);
            listener.onFailure(e);
        }));
    }
}
