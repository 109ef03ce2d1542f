/* Stand-in for the host engine's NodeClient: the node's client over the in-memory engine and the registered actions. */
package io.skylite.core.client.node;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFuture;
import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionResponse;
import io.skylite.core.action.ActionType;
import io.skylite.core.action.bulk.BulkRequest;
import io.skylite.core.action.bulk.BulkResponse;
import io.skylite.core.action.delete.DeleteRequest;
import io.skylite.core.action.delete.DeleteResponse;
import io.skylite.core.action.get.GetRequest;
import io.skylite.core.action.get.GetResponse;
import io.skylite.core.action.index.IndexRequest;
import io.skylite.core.action.index.IndexResponse;
import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.action.support.PlainActionFuture;
import io.skylite.core.action.support.TransportAction;
import io.skylite.core.action.update.UpdateRequest;
import io.skylite.core.action.update.UpdateResponse;
import io.skylite.core.client.AdminClient;
import io.skylite.core.client.Client;
import io.skylite.core.client.ClusterAdminClient;
import io.skylite.core.client.IndicesAdminClient;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.threadpool.ThreadPool;
import io.skylite.node.engine.Engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.opensearch.index.reindex.DeleteByQueryAction;
import org.opensearch.index.reindex.DeleteByQueryRequest;

/**
 * Runs every call in process, on the calling thread: document and admin calls on the {@link Engine}, actions on the
 * registered {@link TransportAction}s (plus the built-in delete-by-query). Failures reach the listener unwrapped.
 */
public class NodeClient implements Client {
    private final ThreadPool threadPool;
    private final Engine engine;
    private final AdminClient admin;
    private final Map<String, TransportAction<?, ?>> actions = new ConcurrentHashMap<>();

    public NodeClient(ThreadPool threadPool, Engine engine) {
        this.threadPool = threadPool;
        this.engine = engine;
        this.admin = new AdminClient(new IndicesAdminClient(engine), new ClusterAdminClient());
    }

    /** Makes {@link #execute} run {@code action} for {@code type}. */
    public void registerAction(ActionType<?> type, TransportAction<?, ?> action) {
        actions.put(type.name(), action);
    }

    @Override
    public ThreadPool threadPool() {
        return threadPool;
    }

    @Override
    public AdminClient admin() {
        return admin;
    }

    @Override
    public void index(IndexRequest request, ActionListener<IndexResponse> listener) {
        // Document and search calls go straight to the engine, not through transport actions as in
        // OpenSearch's NodeClient.
        Engine.respond(() -> engine.index(request), listener);
    }

    @Override
    public ActionFuture<IndexResponse> index(IndexRequest request) {
        PlainActionFuture<IndexResponse> future = new PlainActionFuture<>();
        index(request, future);
        return future;
    }

    @Override
    public void get(GetRequest request, ActionListener<GetResponse> listener) {
        Engine.respond(() -> engine.get(request), listener);
    }

    @Override
    public ActionFuture<GetResponse> get(GetRequest request) {
        PlainActionFuture<GetResponse> future = new PlainActionFuture<>();
        get(request, future);
        return future;
    }

    @Override
    public void update(UpdateRequest request, ActionListener<UpdateResponse> listener) {
        Engine.respond(() -> engine.update(request), listener);
    }

    @Override
    public void delete(DeleteRequest request, ActionListener<DeleteResponse> listener) {
        Engine.respond(() -> engine.delete(request), listener);
    }

    @Override
    public void bulk(BulkRequest request, ActionListener<BulkResponse> listener) {
        Engine.respond(() -> engine.bulk(request), listener);
    }

    @Override
    public void search(SearchRequest request, ActionListener<SearchResponse> listener) {
        Engine.respond(() -> engine.search(request), listener);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <Request extends ActionRequest, Response extends ActionResponse> void execute(
            ActionType<Response> action, Request request, ActionListener<Response> listener) {
        TransportAction<?, ?> registered = actions.get(action.name());
        // The task passed is null, unlike OpenSearch's NodeClient, which registers a task with its
        // task manager first, so a registered action must not rely on its task here.
        if (registered != null) {
            ((TransportAction<Request, Response>) registered).execute(null, request, listener);
        } else if (action == DeleteByQueryAction.INSTANCE) {
            Engine.respond(() -> (Response) engine.deleteByQuery((DeleteByQueryRequest) request), listener);
        } else {
            // An unknown action fails the listener, whereas OpenSearch's NodeClient throws an
            // IllegalStateException from execute.
            listener.onFailure(new IllegalStateException("no transport action registered for [" + action.name() + "]"));
        }
    }
}
