/*
 * Maps the organization settings endpoints onto transport actions. PUT builds a put request from
 * the org path parameter and from the body's model, dimension, provider, endpoint and
 * cloud-specific fields. Either GET route builds a get request for the org. The node client
 * executes the chosen action and RestToXContentListener renders its response, and the body is read
 * only for PUT.
 */
package io.obronor.memory.rest;

import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.memory.transport.MemoryOrgGetAction;
import io.skylite.memory.transport.MemoryOrgGetRequest;
import io.skylite.memory.transport.MemoryOrgPutAction;
import io.skylite.memory.transport.MemoryOrgPutRequest;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.action.RestToXContentListener;

/**
 * {@code PUT|GET /_plugins/_memory/org/{org}} and {@code GET /_plugins/_memory/org}.
 */
public class RestMemoryOrgAction extends BaseRestHandler {
    @Override
    public String getName() {
        return "memory_org_action";
    }

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(
            new RestHandler.Route(RestRequest.Method.PUT, "/_plugins/_memory/org/{org}"),
            new RestHandler.Route(RestRequest.Method.GET, "/_plugins/_memory/org/{org}"),
            new RestHandler.Route(RestRequest.Method.GET, "/_plugins/_memory/org")
        );
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        // The bare /_plugins/_memory/org route has no org placeholder, so org is null there and
        // that null is passed into the get request unchanged.
        String org = request.param("org");
        if (request.method() == RestRequest.Method.PUT) {
            Map<String, Object> body = MemoryRestUtils.body(request);
            // The constructor takes its arguments by position and most of them are strings, so
            // swapping two lines here would compile yet silently exchange fields.
            MemoryOrgPutRequest req = new MemoryOrgPutRequest(
                org,
                MemoryRestUtils.str(body.get("model")),
                MemoryRestUtils.intOr(body.get("dimension"), 0),
                MemoryRestUtils.str(body.get("provider")),
                MemoryRestUtils.str(body.get("endpoint")),
                MemoryRestUtils.str(body.get("region")),
                MemoryRestUtils.str(body.get("gcp_project")),
                MemoryRestUtils.str(body.get("gcp_location")),
                MemoryRestUtils.str(body.get("azure_api_version")),
                MemoryRestUtils.str(body.get("azure_vision_model_version")),
                MemoryRestUtils.allowedModels(body.get("allowed_models"))
            );
            return channel -> client.execute(MemoryOrgPutAction.INSTANCE, req, new RestToXContentListener<>(channel));
        }
        MemoryOrgGetRequest req = new MemoryOrgGetRequest(org);
        return channel -> client.execute(MemoryOrgGetAction.INSTANCE, req, new RestToXContentListener<>(channel));
    }
}
