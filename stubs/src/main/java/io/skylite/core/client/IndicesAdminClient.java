/* Stand-in for the host engine's IndicesAdminClient: index admin calls run on the in-memory engine. */
package io.skylite.core.client;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFuture;
import io.skylite.core.action.admin.indices.alias.IndicesAliasesRequest;
import io.skylite.core.action.admin.indices.create.CreateIndexRequest;
import io.skylite.core.action.admin.indices.create.CreateIndexResponse;
import io.skylite.core.action.admin.indices.delete.DeleteIndexRequest;
import io.skylite.core.action.admin.indices.refresh.RefreshRequest;
import io.skylite.core.action.admin.indices.refresh.RefreshResponse;
import io.skylite.core.action.admin.indices.stats.IndicesStatsRequest;
import io.skylite.core.action.admin.indices.stats.IndicesStatsResponse;
import io.skylite.core.action.support.AcknowledgedResponse;
import io.skylite.core.action.support.PlainActionFuture;
import io.skylite.node.engine.Engine;

/** Create, delete, refresh, alias and stats calls; each runs on the calling thread. */
public class IndicesAdminClient {
    private final Engine engine;

    /**
     * OpenSearch's IndicesAdminClient is an interface backed by transport actions, whereas this
     * class calls the given engine directly for every admin request.
     */
    public IndicesAdminClient(Engine engine) {
        this.engine = engine;
    }

    public void create(CreateIndexRequest request, ActionListener<CreateIndexResponse> listener) {
        Engine.respond(() -> engine.createIndex(request), listener);
    }

    public ActionFuture<CreateIndexResponse> create(CreateIndexRequest request) {
        PlainActionFuture<CreateIndexResponse> future = new PlainActionFuture<>();
        create(request, future);
        return future;
    }

    public void delete(DeleteIndexRequest request, ActionListener<AcknowledgedResponse> listener) {
        Engine.respond(() -> engine.deleteIndex(request), listener);
    }

    public void refresh(RefreshRequest request, ActionListener<RefreshResponse> listener) {
        Engine.respond(() -> engine.refresh(request), listener);
    }

    public void aliases(IndicesAliasesRequest request, ActionListener<AcknowledgedResponse> listener) {
        Engine.respond(() -> engine.aliases(request), listener);
    }

    public void stats(IndicesStatsRequest request, ActionListener<IndicesStatsResponse> listener) {
        Engine.respond(() -> engine.stats(request), listener);
    }
}
