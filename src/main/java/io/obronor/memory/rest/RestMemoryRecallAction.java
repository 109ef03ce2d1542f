/*
 * Builds a MemoryRecallRequest straight from the POST body and runs MemoryRecallAction on the node
 * client, rendering the response as XContent. No field is validated here beyond what the
 * MemoryRestUtils converters do.
 */
package io.obronor.memory.rest;

import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.memory.transport.MemoryRecallAction;
import io.skylite.memory.transport.MemoryRecallRequest;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.action.RestToXContentListener;

/**
 * {@code POST /_plugins/_memory/recall} — recall memories.
 *
 * <p>Deliberately thin: parse the body, hand it to the action,
 * render the result.
 */
public class RestMemoryRecallAction extends BaseRestHandler {

    @Override
    public String getName() {
        return "memory_recall_action";
    }

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(new RestHandler.Route(RestRequest.Method.POST, "/_plugins/_memory/recall"));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        Map<String, Object> body = MemoryRestUtils.body(request);
        // k falls back to 10 when absent. decay_half_life_days goes through doubleOrNull, so an
        // absent value reaches the request as null rather than as a number.
        MemoryRecallRequest req = new MemoryRecallRequest(
            MemoryRestUtils.parseScope(body),
            MemoryRestUtils.str(body.get("query")),
            MemoryRestUtils.intOr(body.get("k"), 10),
            MemoryRestUtils.str(body.get("image")),
            MemoryRestUtils.str(body.get("image_mime")),
            MemoryRestUtils.doubleOrNull(body.get("decay_half_life_days")));
        // The body is converted before the consumer is returned, so a conversion error surfaces
        // before the action is dispatched.
        return channel -> client.execute(MemoryRecallAction.INSTANCE, req, new RestToXContentListener<>(channel));
    }
}
