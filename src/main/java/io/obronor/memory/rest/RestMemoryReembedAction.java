/*
 * Starts a re-embedding of one organization's stored data. The org comes from the path, and
 * from_model and drop_source come from the JSON body. The resulting request is executed through
 * the node client and its response is written back as XContent.
 */
package io.obronor.memory.rest;

import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.memory.transport.MemoryReembedAction;
import io.skylite.memory.transport.MemoryReembedRequest;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.action.RestToXContentListener;

/**
 * {@code POST /_plugins/_memory/org/{org}/reembed}.
 */
public class RestMemoryReembedAction extends BaseRestHandler {
    @Override
    public String getName() {
        return "memory_reembed_action";
    }

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(new RestHandler.Route(RestRequest.Method.POST, "/_plugins/_memory/org/{org}/reembed"));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        String org = request.param("org");
        Map<String, Object> body = MemoryRestUtils.body(request);
        String fromModel = MemoryRestUtils.str(body.get("from_model"));
        // drop_source defaults to true: its value is converted with bool only when the body
        // contains the key. A body holding only from_model therefore yields dropSource true, and
        // the body must carry "drop_source": false to turn it off.
        boolean dropSource = body.containsKey("drop_source") ? MemoryRestUtils.bool(body.get("drop_source")) : true;
        MemoryReembedRequest req = new MemoryReembedRequest(org, fromModel, dropSource);
        return channel -> client.execute(MemoryReembedAction.INSTANCE, req, new RestToXContentListener<>(channel));
    }
}
