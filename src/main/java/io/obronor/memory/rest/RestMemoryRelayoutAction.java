/*
 * Handles one org path with two methods: POST starts a relayout of the org, and GET polls its
 * status. Both use the same MemoryRelayoutRequest, which carries only the org path parameter, and
 * both render the response as XContent.
 */
package io.obronor.memory.rest;

import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.memory.transport.MemoryRelayoutAction;
import io.skylite.memory.transport.MemoryRelayoutRequest;
import io.skylite.memory.transport.MemoryRelayoutStatusAction;

import java.io.IOException;
import java.util.List;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.action.RestToXContentListener;

/**
 * {@code /_plugins/_memory/org/{org}/relayout} — start a relayout of the
 * org (POST) or poll its status (GET). Thin handler.
 */
public class RestMemoryRelayoutAction extends BaseRestHandler {

    @Override
    public String getName() {
        return "memory_relayout_action";
    }

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(
            new RestHandler.Route(RestRequest.Method.POST, "/_plugins/_memory/org/{org}/relayout"),
            new RestHandler.Route(RestRequest.Method.GET, "/_plugins/_memory/org/{org}/relayout"));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        // Both routes include {org}, so org is always taken from the path, and no body is read.
        MemoryRelayoutRequest req = new MemoryRelayoutRequest(request.param("org"));
        // Any method other than GET is the POST route, the only other one registered, and it
        // starts the relayout.
        if (request.method() == RestRequest.Method.GET) {
            return channel -> client.execute(MemoryRelayoutStatusAction.INSTANCE, req,
                new RestToXContentListener<>(channel));
        }
        return channel -> client.execute(MemoryRelayoutAction.INSTANCE, req,
            new RestToXContentListener<>(channel));
    }
}
