/*
 * Stores a per-user embedding model choice after checks. The identity check runs synchronously.
 * The remaining steps each start only when the previous listener succeeds: the org lookup, the
 * allow-list checks, UserStore.put, MemoryService.ensureReady and finally the encoder resolve. Any
 * failure ends the chain at the listener. The response carries what resolve returns after the
 * write, not the requested model echoed back.
 */
package io.obronor.memory.action;

import io.obronor.memory.security.MemoryTenancy;
import io.obronor.memory.security.MemoryTenancyConfigHolder;
import io.obronor.memory.service.MemoryService;
import io.obronor.memory.service.OrgStore;
import io.obronor.memory.service.UserPolicy;
import io.obronor.memory.service.UserStore;
import io.skylite.SkyliteStatusException;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.support.HandledTransportAction;
import io.skylite.core.common.concurrent.ThreadContext;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.rest.RestStatus;
import io.skylite.core.tasks.Task;
import io.skylite.core.transport.TransportService;
import io.skylite.memory.model.EmbeddingSpec;
import io.skylite.memory.model.MemoryScope;
import io.skylite.memory.transport.MemoryModelPutAction;
import io.skylite.memory.transport.MemoryModelPutRequest;
import io.skylite.memory.transport.MemoryModelPutResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the caller's chosen embedding model. The model must belong to the organization's
 * allow-list; anything else is rejected with {@code 400}. Only an authenticated user may
 * select; other callers are rejected with {@code 403}.
 *
 * <p>After persisting the override, the caller's scope is made ready and the resolved model is returned.
 */
public class TransportMemoryModelPutAction extends HandledTransportAction<MemoryModelPutRequest, MemoryModelPutResponse> {

    private final MemoryService memoryService;
    private final OrgStore orgStore;
    private final UserStore userStore;
    private final ThreadContext threadContext;
    private final MemoryTenancyConfigHolder tenancyConfig;

    @Inject
    public TransportMemoryModelPutAction(TransportService transportService,
                                         ActionFilters actionFilters,
                                         MemoryService memoryService,
                                         OrgStore orgStore,
                                         UserStore userStore,
                                         MemoryTenancyConfigHolder tenancyConfig) {
        super(MemoryModelPutAction.NAME, transportService, actionFilters, MemoryModelPutRequest::new);
        this.memoryService = memoryService;
        this.orgStore = orgStore;
        this.userStore = userStore;
        this.tenancyConfig = tenancyConfig;
        this.threadContext = transportService.getThreadPool().getThreadContext();
    }

    @Override
    protected void doExecute(Task task, MemoryModelPutRequest request,
                             ActionListener<MemoryModelPutResponse> listener) {
        // Per-user model selection requires an authenticated user identity.
        MemoryTenancy.Identity identity = MemoryTenancy.resolve(threadContext, tenancyConfig.get());
        // Any one condition rejects the call: not authenticated, a null user, or a blank user such
        // as "  ". The check runs before any store is touched.
        if (!identity.authenticated() || identity.user() == null || identity.user().isBlank()) {
            listener.onFailure(new SkyliteStatusException(
                    "selecting an embedding model requires an authenticated user identity",
                    RestStatus.FORBIDDEN));
            // The return is needed because onFailure does not end the method, and without it the
            // store calls would still run.
            return;
        }
        String org = identity.org();
        String user = identity.user();
        // Model is not null-checked here; since null model names are filtered out of the
        // allow-list below, a null model always fails the membership test with 400.
        String model = request.model();

        orgStore.get(org, ActionListener.wrap(orgPolicy -> {
            List<String> allowed = new ArrayList<>();
            if (orgPolicy != null) {
                for (EmbeddingSpec spec : orgPolicy.allowedModels()) {
                    if (spec.model() != null) {
                        allowed.add(spec.model());
                    }
                }
            }
            // An empty list, whether from a missing org row or from no named specs, gets its own
            // 400 message, distinct from the not-in-list case.
            if (allowed.isEmpty()) {
                listener.onFailure(new SkyliteStatusException("organization [" + org
                        + "] does not permit per-user embedding-model selection", RestStatus.BAD_REQUEST));
                return;
            }
            // Membership uses String.equals, so the match is exact and case-sensitive; "Model-A"
            // is rejected when only "model-a" is allowed.
            if (!allowed.contains(model)) {
                listener.onFailure(new SkyliteStatusException("model [" + model
                        + "] is not an allowed model for organization [" + org + "]; allowed models are "
                        + allowed, RestStatus.BAD_REQUEST));
                return;
            }
            // The timestamp comes from the wall clock at write time, so a repeated selection
            // writes a new policy with a new timestamp.
            UserPolicy policy = new UserPolicy(org, user, model, System.currentTimeMillis());
            userStore.put(policy, ActionListener.wrap(ignored -> {
                // Make the caller's personal scope ready, then resolve the now-current override.
                MemoryScope scope = MemoryScope.builder()
                        .tenant(org).user(user).build();
                // The policy is already stored by this point, so a failure in ensureReady or
                // resolve is reported to the caller even though the selection has been persisted.
                memoryService.ensureReady(scope, ActionListener.wrap(ready ->
                        memoryService.encoders().resolve(scope, ActionListener.wrap(
                                resolved -> listener.onResponse(new MemoryModelPutResponse(
                                        org, user, resolved.model(), resolved.dimension())),
                                listener::onFailure)), listener::onFailure));
            }, listener::onFailure));
        }, listener::onFailure));
    }
}
