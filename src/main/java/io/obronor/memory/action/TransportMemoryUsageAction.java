/*
 * Reports the instance's usage: embedding counters summed over every org and node, with the counter
 * rows, and the docs and bytes of every memory index. The usage service flushes this node's pending
 * counters first. The per-org breakdown is the per-org usage action's answer.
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
import io.skylite.memory.transport.MemoryUsageAction;
import io.skylite.memory.transport.MemoryUsageRequest;

import java.util.Map;

public class TransportMemoryUsageAction extends HandledTransportAction<MemoryUsageRequest, MemoryMapResponse> {

    private final UsageService usageService;

    @Inject
    public TransportMemoryUsageAction(TransportService transportService, ActionFilters actionFilters, UsageService usageService) {
        super(MemoryUsageAction.NAME, transportService, actionFilters, MemoryUsageRequest::new);
        this.usageService = usageService;
    }

    @Override
    protected void doExecute(Task task, MemoryUsageRequest request, ActionListener<MemoryMapResponse> listener) {
        usageService.usage(null, ActionListener.wrap(report -> {
            Map<String, Object> body = MemoryMapResponse.rendered(report);
            // Instance view: the totals and rows, without the per-org footprint.
            body.remove("org");
            body.remove("orgs");
            listener.onResponse(new MemoryMapResponse(body));
        }, listener::onFailure));
    }
}
