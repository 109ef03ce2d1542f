package io.obronor.memory.service;

import io.obronor.memory.index.MemoryIndices;
import io.skylite.ResourceAlreadyExistsException;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.WriteRequest;
import io.skylite.core.action.admin.indices.create.CreateIndexRequest;
import io.skylite.core.action.admin.indices.create.CreateIndexResponse;
import io.skylite.core.action.get.GetRequest;
import io.skylite.core.action.get.GetResponse;
import io.skylite.core.action.index.IndexRequest;
import io.skylite.core.action.index.IndexResponse;
import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.client.Client;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.common.concurrent.ThreadContext;
import io.skylite.core.search.SearchHit;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.search.builder.SearchSourceBuilder;
import io.skylite.core.settings.Settings;
import io.skylite.core.xcontent.MediaTypeRegistry;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.opensearch.index.query.QueryBuilders;

/**
 * Access to the org-policy index: one document per org holding its {@link OrgPolicy}. All calls
 * run with the thread context stashed.
 */
public final class OrgStore {

    /**
     * Fixed mapping: keyword identity fields, plus an {@code enabled:false} opaque field
     * for {@link OrgPolicy#allowedModels} — those sub-documents are only returned in {@code _source}
     * and parsed app-side, never indexed.
     */
    private static final String ORGS_MAPPING =
        "{\"properties\":{"
            + "\"org\":{\"type\":\"keyword\"},"
            + "\"model\":{\"type\":\"keyword\"},"
            + "\"dimension\":{\"type\":\"integer\"},"
            + "\"created_at\":{\"type\":\"long\"},"
            + "\"provider\":{\"type\":\"keyword\"},"
            + "\"endpoint\":{\"type\":\"keyword\"},"
            + "\"region\":{\"type\":\"keyword\"},"
            + "\"gcp_project\":{\"type\":\"keyword\"},"
            + "\"gcp_location\":{\"type\":\"keyword\"},"
            + "\"azure_api_version\":{\"type\":\"keyword\"},"
            + "\"azure_vision_model_version\":{\"type\":\"keyword\"},"
            + "\"allowed_models\":{\"type\":\"object\",\"enabled\":false}"
            + "}}";

    private final Client client;
    private final ClusterService clusterService;
    private final WriteRequest.RefreshPolicy refreshPolicy;

    /**
     * The refresh policy is applied to every put and controls when a written policy becomes
     * visible to search.
     */
    public OrgStore(final Client client, final ClusterService clusterService,
                    final WriteRequest.RefreshPolicy refreshPolicy) {
        this.client = client;
        this.clusterService = clusterService;
        this.refreshPolicy = refreshPolicy;
    }

    /** The org's stored policy, or {@code null} when unset. Never fails on a missing index. */
    public void get(final String org, final ActionListener<OrgPolicy> listener) {
        // Checking cluster state first turns a missing index into a null result instead of an
        // index-not-found failure.
        if (!clusterService.state().getMetadata().hasIndex(MemoryIndices.ORGS_INDEX)) {
            listener.onResponse(null);
            return;
        }
        stashed(() -> client.get(new GetRequest(MemoryIndices.ORGS_INDEX, org), ActionListener.wrap(resp -> {
            // Both an existing document and a non-null source are required; anything else reads as
            // unset.
            if (resp.isExists() && resp.getSourceAsMap() != null) {
                listener.onResponse(OrgPolicy.fromSource(resp.getSourceAsMap()));
            } else {
                listener.onResponse(null);
            }
        }, listener::onFailure)));
    }

    /**
     * Upsert the policy (id = org), creating the index with the fixed mapping first if it is
     * missing; an existing index is written to as-is.
     */
    public void put(final OrgPolicy policy, final ActionListener<Void> listener) {
        // The index is created before the write so it gets the fixed mapping rather than one
        // inferred from the first document. A create failure skips the write.
        createIfMissing(ActionListener.wrap(ignored -> {
            // The org is the document id, so a second put for the same org replaces the earlier
            // policy entirely.
            final IndexRequest req = new IndexRequest(MemoryIndices.ORGS_INDEX)
                .id(policy.org())
                .source(toSource(policy))
                .setRefreshPolicy(refreshPolicy);
            stashed(() -> client.index(req, ActionListener.wrap(r -> listener.onResponse(null), listener::onFailure)));
        }, listener::onFailure));
    }

    /** Every stored org policy (up to 10000); empty when the index does not exist. */
    public void list(final ActionListener<List<OrgPolicy>> listener) {
        if (!clusterService.state().getMetadata().hasIndex(MemoryIndices.ORGS_INDEX)) {
            listener.onResponse(List.of());
            return;
        }
        // This is one page of at most 10000 hits with no sort; orgs beyond that are not returned.
        final var ssb = new SearchSourceBuilder().query(QueryBuilders.matchAllQuery()).size(10000);
        final var req = new SearchRequest().indices(MemoryIndices.ORGS_INDEX).source(ssb);
        stashed(() -> client.search(req, ActionListener.wrap(resp -> {
            final List<OrgPolicy> out = new ArrayList<>();
            for (final var hit : resp.getHits().getHits()) {
                final Map<String, Object> src = hit.getSourceAsMap();
                // Hits without a source are skipped.
                if (src != null) {
                    out.add(OrgPolicy.fromSource(src));
                }
            }
            listener.onResponse(out);
        }, listener::onFailure)));
    }

    /**
     * Create the org-policy index with the FIXED mapping, or no-op when it already exists. A
     * concurrent creator's {@link ResourceAlreadyExistsException} is treated as success.
     */
    private void createIfMissing(final ActionListener<Void> listener) {
        // An existing index keeps whatever mapping it has, even one that differs from
        // ORGS_MAPPING.
        if (clusterService.state().getMetadata().hasIndex(MemoryIndices.ORGS_INDEX)) {
            listener.onResponse(null);   // already exists — don't touch its mapping
            return;
        }
        final var create = new CreateIndexRequest(MemoryIndices.ORGS_INDEX)
            .mapping(ORGS_MAPPING, MediaTypeRegistry.JSON)
            .settings(Settings.EMPTY);
        stashed(() -> client.admin().indices().create(create,
            ActionListener.wrap(r -> listener.onResponse(null), e -> {
                if (e instanceof ResourceAlreadyExistsException) {
                    listener.onResponse(null);   // raced another creator
                } else {
                    listener.onFailure(e);
                }
            })));
    }

    /**
     * Serialization errors surface as an unchecked IllegalStateException so this can be called
     * inside listener lambdas.
     */
    private static XContentBuilder toSource(final ToXContent doc) {
        try {
            final XContentBuilder builder = MediaTypeRegistry.JSON.contentBuilder();
            doc.toXContent(builder, ToXContent.EMPTY_PARAMS);
            return builder;
        } catch (final Exception e) {
            throw new IllegalStateException("failed to serialize org policy", e);
        }
    }

    private void stashed(final Runnable action) {
        // Stashing gives the request an empty thread context. The caller's context is restored as
        // soon as action.run returns, which is once the request is dispatched, before its response
        // arrives.
        try (ThreadContext.StoredContext ignore = client.threadPool().getThreadContext().stashContext()) {
            action.run();
        }
    }
}
