/*
 * Exposes a POST endpoint that builds a MemoryHistoryRequest from the body's scope and paging
 * fields and runs MemoryHistoryAction through the node client, relaying the response to the
 * channel as XContent.
 */
package io.obronor.memory.rest;

import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.memory.transport.MemoryHistoryAction;
import io.skylite.memory.transport.MemoryHistoryRequest;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.action.RestToXContentListener;

public class RestMemoryHistoryAction extends BaseRestHandler {

    @Override
    public String getName() {
        return "memory_history_action";
    }

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(new RestHandler.Route(RestRequest.Method.POST, "/_plugins/_memory/history"));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        Map<String, Object> body = MemoryRestUtils.body(request);
        // from and size are read from the body with 0 and 50 as the intOr fallbacks; unlike the
        // list routes, no query parameters are consulted.
        MemoryHistoryRequest req = new MemoryHistoryRequest(
            MemoryRestUtils.parseScope(body),
            MemoryRestUtils.intOr(body.get("from"), 0),
            MemoryRestUtils.intOr(body.get("size"), 50)
        );
        return channel -> client.execute(MemoryHistoryAction.INSTANCE, req, new RestToXContentListener<>(channel));
    }
}
