package io.obronor.memory.action;

import io.obronor.memory.service.MemoryService;
import io.obronor.memory.service.MemoryStore;
import io.obronor.memory.service.OrgPolicy;
import io.obronor.memory.service.OrgStore;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.support.HandledTransportAction;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.tasks.Task;
import io.skylite.core.transport.TransportService;
import io.skylite.memory.transport.MemoryOrgPutAction;
import io.skylite.memory.transport.MemoryOrgPutRequest;
import io.skylite.memory.transport.MemoryOrgPutResponse;

import java.util.Objects;

/**
 * Create-or-update an org binding.
 *
 * <p>The org row is written via {@link OrgStore#put}, so re-PUTting an existing org succeeds
 * rather than failing.
 *
 * <p>If the embedding model/config on an existing org changes, the org's long-term index-space is
 * re-provisioned for the new encoder, but the org's existing memories are NOT re-embedded into the
 * new model's space. The response then carries a note saying so.
 */
public class TransportMemoryOrgPutAction extends HandledTransportAction<MemoryOrgPutRequest, MemoryOrgPutResponse> {

    private final OrgStore orgStore;
    private final MemoryStore memoryStore;
    private final MemoryService memoryService;

    @Inject
    public TransportMemoryOrgPutAction(TransportService transportService,
                                       ActionFilters actionFilters,
                                       OrgStore orgStore,
                                       MemoryStore memoryStore,
                                       MemoryService memoryService) {
        super(MemoryOrgPutAction.NAME, transportService, actionFilters, MemoryOrgPutRequest::new);
        this.orgStore = orgStore;
        this.memoryStore = memoryStore;
        this.memoryService = memoryService;
    }

    @Override
    protected void doExecute(Task task, MemoryOrgPutRequest request,
                             ActionListener<MemoryOrgPutResponse> listener) {
        var registry = memoryService.encoders();
        // Defaults may be absent. In that case any field the request leaves unset stays null, and
        // the dimension falls back to 0.
        var d = registry.defaults();
        // Resolve: explicit request field wins, otherwise the default encoder's field.
        OrgPolicy effective = new OrgPolicy(
                request.org(),
                orDefault(request.model(), d == null ? null : d.model()),
                request.dimension() > 0 ? request.dimension() : (d == null ? 0 : d.dimension()),
                System.currentTimeMillis(),
                orDefault(request.provider(), d == null ? null : d.provider()),
                orDefault(request.endpoint(), d == null ? null : d.endpoint()),
                orDefault(request.region(), d == null ? null : d.region()),
                orDefault(request.gcpProject(), d == null ? null : d.gcpProject()),
                orDefault(request.gcpLocation(), d == null ? null : d.gcpLocation()),
                orDefault(request.azureApiVersion(), d == null ? null : d.azureApiVersion()),
                orDefault(request.azureVisionModelVersion(), d == null ? null : d.azureVisionModelVersion()),
                request.allowedModels());

        // Capture the existing policy (if any) to detect an embedding-space change vs a plain re-PUT.
        orgStore.get(request.org(), ActionListener.wrap(existing -> {
            // The existing row must be read before put overwrites it; otherwise the change check
            // would always compare the new policy against itself. createdAtMillis is set to now on
            // every PUT, so re-PUTting an existing org resets it.
            orgStore.put(effective, ActionListener.wrap(ignored -> {
                // Register the encoder for the effective policy and re-provision the org's
                // long-term index-space for its model and dimension.
                var enc = registry.register(effective);
                // A first-time create (existing is null) never reports a change. Because
                // allowedModels and createdAtMillis are not compared, editing only the allow-list
                // or re-PUTting an identical config leaves the note null.
                boolean spaceChanged = existing != null && !sameEmbeddingIdentity(existing, effective);
                String note = spaceChanged
                        ? "embedding model/config changed for org [" + effective.org() + "]; the org's "
                            + "existing memories are NOT re-embedded into the new model's space yet — they "
                            + "remain in the previous concrete index (now detached from the alias) and will "
                            + "not be recalled until a future re-embed backfill migrates them. Re-embed "
                            + "migration is a documented follow-up."
                        : null;
                // Re-provisioning runs on every successful PUT, whether or not the space changed.
                // It uses the registered encoder's model id and dimension, and the response
                // reports enc.dimension() rather than the requested value. The org row is already
                // written and the encoder registered before this step, so a failure here leaves
                // both in place.
                memoryStore.reprovisionOrgLongTerm(effective.org(), enc.modelId(), enc.dimension(),
                        ActionListener.wrap(done -> listener.onResponse(new MemoryOrgPutResponse(
                                effective.org(), effective.model(), enc.dimension(), effective.createdAtMillis(),
                                effective.provider(), effective.endpoint(), effective.region(), effective.gcpProject(),
                                effective.gcpLocation(), effective.azureApiVersion(), effective.azureVisionModelVersion(),
                                note)), listener::onFailure));
            }, listener::onFailure));
        }, listener::onFailure));
    }

    /**
     * A blank value counts as missing: "  " and null both take the fallback. Note that the
     * dimension uses a separate rule, where any value of 0 or less means default; for example, a
     * request of 0 with a default of 768 gives 768, and a request of 1024 gives 1024.
     */
    private static String orDefault(String requested, String fallback) {
        return (requested == null || requested.isBlank()) ? fallback : requested;
    }

    /** True when both policies share the same embedding configuration (model identity and every provider knob). */
    private static boolean sameEmbeddingIdentity(OrgPolicy a, OrgPolicy b) {
        // The dimension is compared as a primitive. Strings are compared null-safely, so a field
        // that is null on both sides counts as equal.
        return a.dimension() == b.dimension()
                && Objects.equals(a.model(), b.model())
                && Objects.equals(a.provider(), b.provider())
                && Objects.equals(a.endpoint(), b.endpoint())
                && Objects.equals(a.region(), b.region())
                && Objects.equals(a.gcpProject(), b.gcpProject())
                && Objects.equals(a.gcpLocation(), b.gcpLocation())
                && Objects.equals(a.azureApiVersion(), b.azureApiVersion())
                && Objects.equals(a.azureVisionModelVersion(), b.azureVisionModelVersion());
    }
}
