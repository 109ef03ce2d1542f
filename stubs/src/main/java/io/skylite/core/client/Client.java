/* Stand-in for the host engine's Client: document, search, admin and action calls. */
package io.skylite.core.client;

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
import io.skylite.core.action.update.UpdateRequest;
import io.skylite.core.action.update.UpdateResponse;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.threadpool.ThreadPool;

/** The calls the module makes on its node. */
public interface Client {

    /**
     * Declares only part of OpenSearch's Client; for example, it has no prepare builders and no
     * multi-get.
     */
    ThreadPool threadPool();

    AdminClient admin();

    void index(IndexRequest request, ActionListener<IndexResponse> listener);

    ActionFuture<IndexResponse> index(IndexRequest request);

    void get(GetRequest request, ActionListener<GetResponse> listener);

    ActionFuture<GetResponse> get(GetRequest request);

    void update(UpdateRequest request, ActionListener<UpdateResponse> listener);

    void delete(DeleteRequest request, ActionListener<DeleteResponse> listener);

    void bulk(BulkRequest request, ActionListener<BulkResponse> listener);

    void search(SearchRequest request, ActionListener<SearchResponse> listener);

    /** Runs a registered transport action (or a built-in one) with the request. */
    <Request extends ActionRequest, Response extends ActionResponse> void execute(
        ActionType<Response> action, Request request, ActionListener<Response> listener);
}
