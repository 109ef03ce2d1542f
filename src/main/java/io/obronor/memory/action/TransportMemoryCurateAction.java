/*
 * Runs one curate pass for the caller's effective scope. The curate service resolves the org's
 * profile, readies the scope, decides and applies the changes, and audits the pass itself.
 */
package io.obronor.memory.action;

import io.obronor.memory.security.MemoryTenancy;
import io.obronor.memory.security.MemoryTenancyConfigHolder;
import io.obronor.memory.service.CurateService;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.support.HandledTransportAction;
import io.skylite.core.common.concurrent.ThreadContext;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.tasks.Task;
import io.skylite.core.transport.TransportService;
import io.skylite.memory.model.MemoryScope;
import io.skylite.memory.transport.MemoryCurateAction;
import io.skylite.memory.transport.MemoryCurateRequest;
import io.skylite.memory.transport.MemoryCurateResponse;

/**
 * Handles the curate transport action. Its only work here is turning the request scope into the
 * caller's effective scope before handing off.
 */
public class TransportMemoryCurateAction extends HandledTransportAction<MemoryCurateRequest, MemoryCurateResponse> {

    private final CurateService curateService;
    private final ThreadContext threadContext;
    private final MemoryTenancyConfigHolder tenancyConfig;

    @Inject
    public TransportMemoryCurateAction(
        TransportService transportService,
        ActionFilters actionFilters,
        CurateService curateService,
        MemoryTenancyConfigHolder tenancyConfig
    ) {
        // Registers under the curate action name, with requests read through MemoryCurateRequest's
        // stream constructor.
        super(MemoryCurateAction.NAME, transportService, actionFilters, MemoryCurateRequest::new);
        this.curateService = curateService;
        this.tenancyConfig = tenancyConfig;
        // The thread context is taken from the transport's thread pool; it is what effectiveScope
        // reads the caller's identity from.
        this.threadContext = transportService.getThreadPool().getThreadContext();
    }

    @Override
    protected void doExecute(Task task, MemoryCurateRequest request, ActionListener<MemoryCurateResponse> listener) {
        // The scope is resolved from the thread context, the requested scope, this action's name
        // and the current tenancy config. There is no try here, so anything it throws leaves
        // doExecute directly.
        MemoryScope scope = MemoryTenancy.effectiveScope(threadContext, request.scope(), MemoryCurateAction.NAME, tenancyConfig.get());
        // The listener is passed through unchanged; the curate service answers it with the
        // response or the failure.
        curateService.curate(scope, request, listener);
    }
}
