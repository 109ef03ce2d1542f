/*
 * Maps the curate-profile routes onto two transport actions. GET reads through the get action,
 * while PUT and DELETE both use the put action and differ only in the body and reset flag of
 * MemoryCurateProfileRequest. The org path parameter is missing only on the bare GET route. Every
 * response is rendered as XContent.
 */
package io.obronor.memory.rest;

import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.memory.transport.MemoryCurateProfileGetAction;
import io.skylite.memory.transport.MemoryCurateProfilePutAction;
import io.skylite.memory.transport.MemoryCurateProfileRequest;

import java.io.IOException;
import java.util.List;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.action.RestToXContentListener;

/**
 * {@code /_plugins/_memory/curate/profile[/{org}]} — the curate profile:
 * get (GET), set (PUT), and reset (DELETE). Thin handler.
 */
public class RestMemoryCurateProfileAction extends BaseRestHandler {

    @Override
    public String getName() {
        return "memory_curate_profile_action";
    }

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(
            new RestHandler.Route(RestRequest.Method.GET, "/_plugins/_memory/curate/profile"),
            new RestHandler.Route(RestRequest.Method.GET, "/_plugins/_memory/curate/profile/{org}"),
            new RestHandler.Route(RestRequest.Method.PUT, "/_plugins/_memory/curate/profile/{org}"),
            new RestHandler.Route(RestRequest.Method.DELETE, "/_plugins/_memory/curate/profile/{org}"));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        // request.param gives null on the route without {org}, so a bare GET sends a null org.
        String org = request.param("org");
        if (request.method() == RestRequest.Method.PUT) {
            // A PUT with no content fails before any action runs.
            if (!request.hasContent()) {
                throw new IllegalArgumentException("a curate profile body is required");
            }
            // The body is passed on as raw UTF-8 text; it is not parsed or validated here.
            String body = request.content().utf8ToString();
            MemoryCurateProfileRequest req = new MemoryCurateProfileRequest(org, body, false);
            return channel -> client.execute(MemoryCurateProfilePutAction.INSTANCE, req,
                new RestToXContentListener<>(channel));
        }
        if (request.method() == RestRequest.Method.DELETE) {
            // A reset goes through the put action with the reset flag set.
            MemoryCurateProfileRequest req = new MemoryCurateProfileRequest(org, null, true);
            return channel -> client.execute(MemoryCurateProfilePutAction.INSTANCE, req,
                new RestToXContentListener<>(channel));
        }
        // Only GET reaches this point, since the registered routes cover just GET, PUT and DELETE;
        // body is null and reset is false.
        MemoryCurateProfileRequest req = new MemoryCurateProfileRequest(org, null, false);
        return channel -> client.execute(MemoryCurateProfileGetAction.INSTANCE, req,
            new RestToXContentListener<>(channel));
    }
}
