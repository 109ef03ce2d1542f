/*
 * Re-embeds an org's detached long-term memories into its current model: after a model change the older
 * memories stay in the previous model's index, no longer behind the org alias. Each such index (or only the
 * requested model's) is read, embedded with the current encoder, written through the alias, and dropped when
 * asked and read whole. Operator action: the org comes from the request and the outcome is audited under it.
 */
package io.obronor.memory.action;

import io.obronor.memory.index.MemoryIndices;
import io.obronor.memory.service.AuditService;
import io.obronor.memory.service.Encoder;
import io.obronor.memory.service.MemoryService;
import io.obronor.memory.service.MemoryStore;
import io.obronor.memory.service.OrgPolicy;
import io.obronor.memory.service.OrgStore;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.support.HandledTransportAction;
import io.skylite.core.cluster.metadata.IndexAbstraction;
import io.skylite.core.cluster.metadata.IndexMetadata;
import io.skylite.core.cluster.metadata.Metadata;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.tasks.Task;
import io.skylite.core.transport.TransportService;
import io.skylite.memory.model.AuditOp;
import io.skylite.memory.model.MemoryScope;
import io.skylite.memory.transport.MemoryMapResponse;
import io.skylite.memory.transport.MemoryReembedAction;
import io.skylite.memory.transport.MemoryReembedRequest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handles the re-embed transport action. It finds the org's detached long-term indices and
 * re-embeds them one at a time into the current model's index behind the alias.
 */
public class TransportMemoryReembedAction extends HandledTransportAction<MemoryReembedRequest, MemoryMapResponse> {

    /** Documents read from one source per call (the search window); a larger source reports truncated. */
    private static final int MAX_DOCS = 10_000;

    private final MemoryService memoryService;
    private final MemoryStore store;
    private final OrgStore orgStore;
    private final ClusterService clusterService;
    private final AuditService auditService;

    @Inject
    public TransportMemoryReembedAction(
        TransportService transportService,
        ActionFilters actionFilters,
        MemoryService memoryService,
        MemoryStore store,
        OrgStore orgStore,
        ClusterService clusterService,
        AuditService auditService
    ) {
        super(MemoryReembedAction.NAME, transportService, actionFilters, MemoryReembedRequest::new);
        this.memoryService = memoryService;
        this.store = store;
        this.orgStore = orgStore;
        this.clusterService = clusterService;
        this.auditService = auditService;
    }

    @Override
    protected void doExecute(Task task, MemoryReembedRequest request, ActionListener<MemoryMapResponse> listener) {
        String org = request.org();
        // The audit scope carries only the request's org. There is no tenancy resolution, so the
        // org is taken as given.
        MemoryScope orgScope = MemoryScope.builder().tenant(org).build();
        String alias = MemoryIndices.longTermAlias(org);
        // The audit count is the summary's total "migrated" across all sources. A failure anywhere
        // in the chain is audited with its exception instead.
        ActionListener<MemoryMapResponse> audited = ActionListener.wrap(response -> {
            auditService.recordOk(AuditOp.REEMBED, orgScope, null, ((Number) response.body().get("migrated")).longValue());
            listener.onResponse(response);
        }, e -> {
            auditService.recordError(AuditOp.REEMBED, orgScope, null, e);
            listener.onFailure(e);
        });
        // The chain runs strictly in order: get the org's current encoder, ensure the long-term
        // index for that model and dimension exists, load the org policy, find sources, re-embed
        // them, then summarize. A failure at any step skips the rest and is audited.
        memoryService.encoders().encoderFor(org, ActionListener.wrap(encoder ->
            store.ensureOrgLongTerm(org, encoder.modelId(), encoder.dimension(), ActionListener.wrap(ready ->
                orgStore.get(org, ActionListener.wrap(policy -> {
                List<String> sources = detachedSources(org, request.fromModel(), policy);
                List<Map<String, Object>> done = new ArrayList<>();
                reembedEach(sources.iterator(), alias, encoder, request.dropSource(), done, ActionListener.wrap(
                    finished -> audited.onResponse(new MemoryMapResponse(summary(org, encoder.modelId(), alias, done))),
                    audited::onFailure));
            }, audited::onFailure)), audited::onFailure)), audited::onFailure));
    }

    /**
     * The org's concrete long-term indices of other generations than those behind its alias: those of
     * {@code fromModel} when set, else all but the indices of the models its users may select (live per-user indices).
     */
    private List<String> detachedSources(String org, String fromModel, OrgPolicy policy) {
        String alias = MemoryIndices.longTermAlias(org);
        Metadata metadata = clusterService.state().getMetadata();
        Set<String> kept = new HashSet<>();
        // The alias lookup yields the concrete indices it currently fronts; their generation bases
        // are kept, so those indices are never treated as sources. If the alias is missing,
        // nothing is kept on its account.
        IndexAbstraction fronted = metadata.getIndicesLookup().get(alias);
        if (fronted != null) {
            for (IndexMetadata im : fronted.getIndices()) {
                kept.add(MemoryIndices.generationBase(im.getIndex().getName()));
            }
        }
        // A non-blank fromModel narrows the sources to that model's index base. A null or blank
        // value means every detached model is eligible.
        String base = fromModel == null || fromModel.isBlank() ? null : MemoryIndices.longTermConcrete(org, fromModel);
        // The models the policy allows are protected only when no fromModel is given. With a
        // fromModel, that model's index is re-embedded even if the policy still allows it.
        if (base == null && policy != null) {
            policy.allowedModels().forEach(spec -> kept.add(MemoryIndices.longTermConcrete(org, spec.model())));
        }
        List<String> out = new ArrayList<>();
        for (String index : metadata.getIndices().keySet()) {
            String indexBase = MemoryIndices.generationBase(index);
            // An index qualifies when its name starts with the alias followed by "__", its
            // generation base is not kept, and, when base is set, that base equals it.
            if (index.startsWith(alias + "__") && kept.contains(indexBase) == false && (base == null || indexBase.equals(base))) {
                out.add(index);
            }
        }
        // A null comparator sorts by natural String order, so sources are handled and reported in
        // a stable name order.
        out.sort(null);
        return out;
    }

    /** Re-embeds the sources one after another, collecting each outcome. */
    private void reembedEach(Iterator<String> sources, String dest, Encoder encoder, boolean dropSource,
                             List<Map<String, Object>> done, ActionListener<Void> listener) {
        // An empty iterator ends the run at once, so with no detached sources the summary reports
        // zero migrated and nothing dropped.
        if (sources.hasNext() == false) {
            listener.onResponse(null);
            return;
        }
        String source = sources.next();
        // Each source is read up to MAX_DOCS rows, embedded with the current encoder and written
        // to the alias. The source is dropped only when asked and when the store reports it was
        // read whole.
        store.reembed(source, dest, encoder, dropSource, MAX_DOCS, ActionListener.wrap(outcome -> {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("index", source);
            row.put("migrated", outcome.migrated());
            row.put("source_dropped", outcome.sourceDropped());
            row.put("truncated", outcome.truncated());
            done.add(row);
            // The next source starts only after this one answers, so re-embeds never overlap. A
            // failure stops the remaining sources, and the rows collected so far are not returned.
            reembedEach(sources, dest, encoder, dropSource, done, listener);
        }, listener::onFailure));
    }

    /**
     * Totals the per-source rows. migrated is the sum, truncated is true if any source was cut
     * off, and source_dropped is true only if there was at least one source and every one was
     * dropped. For example, two sources dropped true and false give false, and zero sources also
     * give false.
     */
    private static Map<String, Object> summary(String org, String model, String dest, List<Map<String, Object>> done) {
        long migrated = 0;
        boolean truncated = false;
        boolean dropped = done.isEmpty() == false;
        for (Map<String, Object> row : done) {
            migrated += (Long) row.get("migrated");
            truncated |= (Boolean) row.get("truncated");
            dropped &= (Boolean) row.get("source_dropped");
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("org", org);
        body.put("model", model);
        body.put("dest", dest);
        body.put("migrated", migrated);
        body.put("source_dropped", dropped);
        body.put("truncated", truncated);
        body.put("sources", done);
        return body;
    }
}
