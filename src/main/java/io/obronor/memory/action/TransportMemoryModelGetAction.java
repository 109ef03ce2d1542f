/*
 * Reports the caller's current embedding model and the org's allow-list. The identity is resolved
 * from the thread context, and the org row is read from OrgStore. The encoder registry then
 * resolves the model and dimension for the org-plus-user scope. The two asynchronous steps are
 * chained, so resolve starts only after the org lookup succeeds, and a failure in either step goes
 * to the listener.
 */
package io.obronor.memory.action;

import io.obronor.memory.security.MemoryTenancy;
import io.obronor.memory.security.MemoryTenancyConfigHolder;
import io.obronor.memory.service.MemoryService;
import io.obronor.memory.service.OrgStore;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.support.HandledTransportAction;
import io.skylite.core.common.concurrent.ThreadContext;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.tasks.Task;
import io.skylite.core.transport.TransportService;
import io.skylite.memory.model.EmbeddingSpec;
import io.skylite.memory.model.MemoryScope;
import io.skylite.memory.transport.MemoryModelGetAction;
import io.skylite.memory.transport.MemoryModelGetRequest;
import io.skylite.memory.transport.MemoryModelGetResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Returns the caller's resolved embedding model together with the organization's allow-list.
 */
public class TransportMemoryModelGetAction extends HandledTransportAction<MemoryModelGetRequest, MemoryModelGetResponse> {

    private final MemoryService memoryService;
    private final OrgStore orgStore;
    private final ThreadContext threadContext;
    private final MemoryTenancyConfigHolder tenancyConfig;

    @Inject
    public TransportMemoryModelGetAction(TransportService transportService,
                                         ActionFilters actionFilters,
                                         MemoryService memoryService,
                                         OrgStore orgStore,
                                         MemoryTenancyConfigHolder tenancyConfig) {
        super(MemoryModelGetAction.NAME, transportService, actionFilters, MemoryModelGetRequest::new);
        this.memoryService = memoryService;
        this.orgStore = orgStore;
        this.tenancyConfig = tenancyConfig;
        this.threadContext = transportService.getThreadPool().getThreadContext();
    }

    @Override
    protected void doExecute(Task task, MemoryModelGetRequest request,
                             ActionListener<MemoryModelGetResponse> listener) {
        MemoryTenancy.Identity identity = MemoryTenancy.resolve(threadContext, tenancyConfig.get());
        String org = identity.org();
        // Blanking a null user to "" affects only the response; the scope built below still
        // receives the raw, possibly null, value.
        String user = identity.user() == null ? "" : identity.user();

        MemoryScope scope = MemoryScope.builder().tenant(org).user(identity.user()).build();
        // A missing org row arrives as a null policy and yields an empty allow-list rather than an
        // error.
        orgStore.get(org, ActionListener.wrap(orgPolicy -> {
            List<String> allowed = new ArrayList<>();
            if (orgPolicy != null) {
                for (EmbeddingSpec spec : orgPolicy.allowedModels()) {
                    // Specs without a model name are skipped, so specs named "a", null and "b"
                    // produce ["a", "b"].
                    if (spec.model() != null) {
                        allowed.add(spec.model());
                    }
                }
            }
            // The allow-list is returned alongside the resolved model; the code does not check
            // that the resolved model is a member of it.
            memoryService.encoders().resolve(scope, ActionListener.wrap(resolved ->
                            listener.onResponse(new MemoryModelGetResponse(
                                    org, user, resolved.model(), resolved.dimension(), allowed)),
                    listener::onFailure));
        }, listener::onFailure));
    }
}
