/*
 * Exposes the instance-wide default model over REST: PUT reads a model value from the JSON body
 * and sends a put request through the node client, while GET sends an empty get request. Both
 * paths answer by letting RestToXContentListener write the transport response to the channel. Work
 * done before the lambda is returned, such as parsing the body, happens while the request is
 * prepared, before any action is executed.
 */
package io.obronor.memory.rest;

import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.memory.transport.MemoryModelGetAction;
import io.skylite.memory.transport.MemoryModelGetRequest;
import io.skylite.memory.transport.MemoryModelPutAction;
import io.skylite.memory.transport.MemoryModelPutRequest;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.action.RestToXContentListener;

/**
 * {@code PUT /_plugins/_memory/model} (instance default) and
 * {@code GET /_plugins/_memory/model}.
 */
public class RestMemoryModelAction extends BaseRestHandler {
    @Override
    public String getName() {
        return "memory_model_action";
    }

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(
            new RestHandler.Route(RestRequest.Method.PUT, "/_plugins/_memory/model"),
            new RestHandler.Route(RestRequest.Method.GET, "/_plugins/_memory/model")
        );
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        // Only PUT is checked; every other method falls through to the get branch, and GET is the
        // only other method the routes register.
        if (request.method() == RestRequest.Method.PUT) {
            Map<String, Object> body = MemoryRestUtils.body(request);
            MemoryModelPutRequest req = new MemoryModelPutRequest(MemoryRestUtils.str(body.get("model")));
            return channel -> client.execute(MemoryModelPutAction.INSTANCE, req, new RestToXContentListener<>(channel));
        }
        return channel -> client.execute(MemoryModelGetAction.INSTANCE, new MemoryModelGetRequest(),
            new RestToXContentListener<>(channel));
    }
}
