/*
 * Serves org lookups from OrgStore. A null org lists every row, and any other value reads a single
 * row. Each OrgPolicy is converted to an OrgInfo by toInfo, and the response always holds a list.
 */
package io.obronor.memory.action;

import io.obronor.memory.service.OrgPolicy;
import io.obronor.memory.service.OrgStore;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.support.HandledTransportAction;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.tasks.Task;
import io.skylite.core.transport.TransportService;
import io.skylite.memory.transport.MemoryOrgGetAction;
import io.skylite.memory.transport.MemoryOrgGetRequest;
import io.skylite.memory.transport.MemoryOrgGetResponse;

import java.util.List;

/** Returns one org row (an empty list if absent) or, when the request's org is null, all rows. */
public class TransportMemoryOrgGetAction extends HandledTransportAction<MemoryOrgGetRequest, MemoryOrgGetResponse> {

    private final OrgStore orgStore;

    @Inject
    public TransportMemoryOrgGetAction(TransportService transportService,
                                       ActionFilters actionFilters,
                                       OrgStore orgStore) {
        super(MemoryOrgGetAction.NAME, transportService, actionFilters, MemoryOrgGetRequest::new);
        this.orgStore = orgStore;
    }

    @Override
    protected void doExecute(Task task, MemoryOrgGetRequest request,
                             ActionListener<MemoryOrgGetResponse> listener) {
        // Only null selects the list path; an empty string is passed to get like any other org
        // name.
        if (request.org() == null) {
            orgStore.list(ActionListener.wrap(
                    orgs -> listener.onResponse(new MemoryOrgGetResponse(
                            orgs.stream().map(this::toInfo).toList())),
                    listener::onFailure));
        } else {
            // A missing row produces an empty list rather than a failure, so callers detect
            // absence by a size of 0.
            orgStore.get(request.org(), ActionListener.wrap(
                    policy -> listener.onResponse(new MemoryOrgGetResponse(
                            policy == null ? List.of() : List.of(toInfo(policy)))),
                    listener::onFailure));
        }
    }

    /**
     * Copies eleven fields in constructor order; the policy's allow-list is not carried into
     * OrgInfo.
     */
    private MemoryOrgGetResponse.OrgInfo toInfo(OrgPolicy p) {
        return new MemoryOrgGetResponse.OrgInfo(p.org(), p.model(), p.dimension(),
                p.createdAtMillis(), p.provider(), p.endpoint(), p.region(), p.gcpProject(),
                p.gcpLocation(), p.azureApiVersion(), p.azureVisionModelVersion());
    }
}
