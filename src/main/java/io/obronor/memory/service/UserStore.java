/*
 * Reads and writes per-user model policies in the users index, one document per org and user. put
 * first makes sure the index exists, creating it with a keyword mapping and treating
 * ResourceAlreadyExistsException as success. It then writes the whole document. get answers null
 * when either part of the id is null, when the index is absent or when the document is missing.
 * Each client call runs inside a stashed thread context.
 */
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
import io.skylite.core.client.Client;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.common.concurrent.ThreadContext;
import io.skylite.core.settings.Settings;
import io.skylite.core.xcontent.MediaTypeRegistry;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;

/**
 * Persistence + read for {@code users} rows on
 * {@code .plugins-memory-users}: doc id is {@code <org>|<user>},
 * lazy index creation tolerates
 * {@link ResourceAlreadyExistsException}.
 */
public final class UserStore {

    /**
     * Field names match the constants in UserPolicy, and the keyword type means org, user and
     * model match only on their exact value.
     */
    private static final String USERS_MAPPING =
        "{\"properties\":{"
            + "\"org\":{\"type\":\"keyword\"},"
            + "\"user\":{\"type\":\"keyword\"},"
            + "\"model\":{\"type\":\"keyword\"},"
            + "\"created_at\":{\"type\":\"long\"}"
            + "}}";

    private final Client client;
    private final ClusterService clusterService;
    private final WriteRequest.RefreshPolicy refreshPolicy;

    public UserStore(Client client,
                     ClusterService clusterService,
                     WriteRequest.RefreshPolicy refreshPolicy) {
        this.client = client;
        this.clusterService = clusterService;
        this.refreshPolicy = refreshPolicy;
    }

    /** Get a (org, user) policy or {@code null} if unset. */
    public void get(String org, String user, ActionListener<UserPolicy> listener) {
        // Checking cluster metadata first avoids a get against an index that has not been created
        // yet, and it gives the same null as an unset policy.
        if (org == null || user == null
                || !clusterService.state().getMetadata().hasIndex(MemoryIndices.USERS_INDEX)) {
            listener.onResponse(null);
            return;
        }
        stashed(() -> client.get(
            new GetRequest(MemoryIndices.USERS_INDEX, UserPolicy.docId(org, user)),
            ActionListener.wrap((GetResponse resp) -> {
                // A missing document and a document stored without source both read as an unset
                // policy.
                if (!resp.isExists() || resp.getSourceAsMap() == null) {
                    listener.onResponse(null);
                    return;
                }
                listener.onResponse(UserPolicy.fromSource(resp.getSourceAsMap()));
            }, listener::onFailure)
        ));
    }

    /** Upsert a UserPolicy. Replaces any prior binding for {@code (org, user)}. */
    public void put(UserPolicy policy, ActionListener<Void> listener) {
        // The write is built and sent only from the creation callback, so it never runs before the
        // index exists or after creation failed.
        createIfMissing(ActionListener.wrap(ignored -> {
            // An index request with a fixed id replaces the whole document, so a policy with a
            // null model also drops any model stored earlier.
            IndexRequest req = new IndexRequest(MemoryIndices.USERS_INDEX)
                .id(UserPolicy.docId(policy.org(), policy.user()))
                .source(toSource(policy))
                .setRefreshPolicy(refreshPolicy);
            stashed(() -> client.index(req, ActionListener.wrap(
                (IndexResponse r) -> listener.onResponse(null), listener::onFailure)));
        }, listener::onFailure));
    }

    private void createIfMissing(ActionListener<Void> listener) {
        // The check reads the local cluster state, which can lag behind the cluster. A create that
        // loses this race ends in ResourceAlreadyExistsException, which is handled below.
        if (clusterService.state().getMetadata().hasIndex(MemoryIndices.USERS_INDEX)) {
            listener.onResponse(null);
            return;
        }
        CreateIndexRequest req = new CreateIndexRequest(MemoryIndices.USERS_INDEX)
            .mapping(USERS_MAPPING, MediaTypeRegistry.JSON)
            .settings(Settings.EMPTY);
        stashed(() -> client.admin().indices().create(req, ActionListener.wrap(
            (CreateIndexResponse r) -> listener.onResponse(null), e -> {
            // The index now exists, so the pending write can go ahead.
            if (e instanceof ResourceAlreadyExistsException) {
                listener.onResponse(null);
            } else {
                listener.onFailure(e);
            }
        })));
    }

    /**
     * The checked exception from toXContent is rethrown unchecked so that put can call this from
     * inside its listener lambda.
     */
    private static XContentBuilder toSource(ToXContent doc) {
        try {
            XContentBuilder builder = MediaTypeRegistry.JSON.contentBuilder();
            doc.toXContent(builder, ToXContent.EMPTY_PARAMS);
            return builder;
        } catch (Exception e) {
            throw new IllegalStateException("failed to serialize user policy", e);
        }
    }

    private void stashed(Runnable action) {
        // The caller's context is restored as soon as action returns, which is when the
        // asynchronous request has been sent, not when its response arrives.
        try (ThreadContext.StoredContext ignore = client.threadPool().getThreadContext().stashContext()) {
            action.run();
        }
    }
}
