/*
 * Reports one org's usage, or every org's when the request names none: the embedding counter rows,
 * their totals, and per org the docs and bytes of each memory index. The usage service flushes this
 * node's pending counters first.
 */
package io.obronor.memory.action;

import io.obronor.memory.service.UsageService;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.support.HandledTransportAction;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.tasks.Task;
import io.skylite.core.transport.TransportService;
import io.skylite.memory.transport.MemoryMapResponse;
import io.skylite.memory.transport.MemoryUsageAllAction;
import io.skylite.memory.transport.MemoryUsageAllRequest;

public class TransportMemoryUsageAllAction extends HandledTransportAction<MemoryUsageAllRequest, MemoryMapResponse> {

    private final UsageService usageService;

    @Inject
    public TransportMemoryUsageAllAction(TransportService transportService, ActionFilters actionFilters, UsageService usageService) {
        super(MemoryUsageAllAction.NAME, transportService, actionFilters, MemoryUsageAllRequest::new);
        this.usageService = usageService;
    }

    @Override
    protected void doExecute(Task task, MemoryUsageAllRequest request, ActionListener<MemoryMapResponse> listener) {
        usageService.usage(request.org(), ActionListener.wrap(
            report -> listener.onResponse(new MemoryMapResponse(MemoryMapResponse.rendered(report))),
            listener::onFailure));
    }
}
