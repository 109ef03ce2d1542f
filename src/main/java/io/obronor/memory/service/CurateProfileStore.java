/*
 * Keeps one curation profile body per org, stored as a document whose id is the org, in an index
 * created lazily. Reads check cluster metadata first and answer null, neutral or not_found without
 * a request when the index is absent; put creates the index before it writes. resolve builds on
 * getBody and turns a missing or unparseable body into the neutral profile. Every client call runs
 * inside stashed, with the caller's thread context stashed, and the refresh policy given to the
 * constructor applies to writes and deletes.
 */
package io.obronor.memory.service;

import io.obronor.memory.index.MemoryIndices;
import io.skylite.ResourceAlreadyExistsException;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.DocWriteResponse;
import io.skylite.core.action.WriteRequest;
import io.skylite.core.action.admin.indices.create.CreateIndexRequest;
import io.skylite.core.action.admin.indices.create.CreateIndexResponse;
import io.skylite.core.action.delete.DeleteRequest;
import io.skylite.core.action.delete.DeleteResponse;
import io.skylite.core.action.get.GetRequest;
import io.skylite.core.action.get.GetResponse;
import io.skylite.core.action.index.IndexRequest;
import io.skylite.core.action.index.IndexResponse;
import io.skylite.core.client.Client;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.common.concurrent.ThreadContext;
import io.skylite.core.settings.Settings;
import io.skylite.core.xcontent.MediaTypeRegistry;
import io.skylite.memory.curate.CurateProfile;
import io.skylite.memory.curate.OpParser;

import java.util.Map;

/**
 * Loads and stores the per-org curation profile in {@code .plugins-memory-curate-profiles}. One document
 * per org, keyed by org, holding the raw profile body. The index is created on first write; a missing index
 * resolves to the neutral profile. An unparseable stored body also resolves to neutral.
 */
public final class CurateProfileStore {

    private static final String INDEX = MemoryIndices.CURATE_PROFILES_INDEX;

    /**
     * org is a keyword and body has indexing disabled, so the raw profile text is kept only to be
     * read back by id.
     */
    private static final String MAPPING =
        "{\"properties\":{\"org\":{\"type\":\"keyword\"},\"body\":{\"type\":\"text\",\"index\":false}}}";

    private final Client client;
    private final ClusterService clusterService;
    /**
     * Set on every index and delete request this store sends.
     */
    private final WriteRequest.RefreshPolicy refreshPolicy;

    public CurateProfileStore(
        Client client,
        ClusterService clusterService,
        WriteRequest.RefreshPolicy refreshPolicy
    ) {
        this.client = client;
        this.clusterService = clusterService;
        this.refreshPolicy = refreshPolicy;
    }

    /** The stored raw body for an org, or null when none is configured. */
    public void getBody(String org, ActionListener<String> listener) {
        // No index means no profile, so null is returned without sending a get to an index that
        // does not exist.
        if (clusterService.state().getMetadata().hasIndex(INDEX) == false) {
            listener.onResponse(null);
            return;
        }
        stashed(() -> client.get(new GetRequest(INDEX, org), ActionListener.wrap(
            (GetResponse resp) -> {
                // A missing document and a document without a body both yield null; a body is
                // turned into text with String.valueOf.
                Map<String, Object> src = resp.isExists() ? resp.getSourceAsMap() : null;
                listener.onResponse(src != null && src.get("body") != null ? String.valueOf(src.get("body")) : null);
            },
            listener::onFailure
        )));
    }

    /** The resolved profile for an org (neutral on missing index, missing doc, or unparseable body). */
    public void resolve(String org, ActionListener<CurateProfile> listener) {
        getBody(org, ActionListener.wrap(body -> {
            if (body == null) {
                listener.onResponse(CurateProfile.neutral());
                return;
            }
            CurateProfile profile;
            try {
                // Only IllegalArgumentException falls back to neutral; any other exception from
                // parsing is not caught here.
                profile = CurateProfile.parse(org, OpParser.parseObject(body));
            } catch (IllegalArgumentException e) {
                profile = CurateProfile.neutral();
            }
            listener.onResponse(profile);
        }, listener::onFailure));
    }

    /** Stores (creates or replaces) an org's profile body, creating the index if needed. */
    public void put(String org, String body, ActionListener<String> listener) {
        createIfMissing(ActionListener.wrap(created -> {
            // The org is the document id, so a second put for the same org replaces the first. For
            // example, two puts answer "created" and then "updated".
            IndexRequest req = new IndexRequest(INDEX).id(org)
                .source(Map.of("org", org, "body", body))
                .setRefreshPolicy(refreshPolicy);
            stashed(() -> client.index(req, ActionListener.wrap(
                (IndexResponse r) -> listener.onResponse(
                    r.getResult() == DocWriteResponse.Result.CREATED ? "created" : "updated"
                ),
                listener::onFailure
            )));
        }, listener::onFailure));
    }

    /** Removes an org's profile, reverting the org to neutral curation; reports whether one existed. */
    public void delete(String org, ActionListener<String> listener) {
        // Without the index there can be no document, so "not_found" is returned without a
        // request, and delete never creates the index.
        if (clusterService.state().getMetadata().hasIndex(INDEX) == false) {
            listener.onResponse("not_found");
            return;
        }
        DeleteRequest req = new DeleteRequest(INDEX, org).setRefreshPolicy(refreshPolicy);
        // Any result other than DELETED, such as a missing document, is reported as "not_found"
        // rather than as a failure.
        stashed(() -> client.delete(req, ActionListener.wrap(
            (DeleteResponse r) -> listener.onResponse(
                r.getResult() == DocWriteResponse.Result.DELETED ? "deleted" : "not_found"
            ),
            listener::onFailure
        )));
    }

    private void createIfMissing(ActionListener<Void> listener) {
        // This check can race with another creator, and the failure handler below absorbs that
        // case.
        if (clusterService.state().getMetadata().hasIndex(INDEX)) {
            listener.onResponse(null);
            return;
        }
        CreateIndexRequest req = new CreateIndexRequest(INDEX)
            .mapping(MAPPING, MediaTypeRegistry.JSON)
            .settings(Settings.EMPTY);
        stashed(() -> client.admin().indices().create(req, ActionListener.wrap(
            (CreateIndexResponse r) -> listener.onResponse(null),
            e -> {
                // A concurrent creator already made the index.
                if (e instanceof ResourceAlreadyExistsException) {
                    listener.onResponse(null);
                } else {
                    listener.onFailure(e);
                }
            }
        )));
    }

    private void stashed(Runnable action) {
        // The try-with-resources closes the stored context, restoring the caller's, as soon as
        // action.run returns.
        try (ThreadContext.StoredContext ignore = client.threadPool().getThreadContext().stashContext()) {
            action.run();
        }
    }
}
