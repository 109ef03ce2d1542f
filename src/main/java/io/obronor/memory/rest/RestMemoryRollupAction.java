/*
 * Triggers a rollup for a scope. The scope is parsed from the JSON body together with an age
 * threshold in days and a cap on sources, and the rollup request is executed through the node
 * client with the response rendered as XContent.
 */
package io.obronor.memory.rest;

import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.memory.transport.MemoryRollupAction;
import io.skylite.memory.transport.MemoryRollupRequest;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.action.RestToXContentListener;

/**
 * {@code POST /_plugins/_memory/rollup}.
 */
public class RestMemoryRollupAction extends BaseRestHandler {
    @Override
    public String getName() {
        return "memory_rollup_action";
    }

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(new RestHandler.Route(RestRequest.Method.POST, "/_plugins/_memory/rollup"));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        Map<String, Object> body = MemoryRestUtils.body(request);
        MemoryRollupRequest req = new MemoryRollupRequest(
            MemoryRestUtils.parseScope(body),
            MemoryRestUtils.intOr(body.get("older_than_days"), 30),
            MemoryRestUtils.intOr(body.get("max_sources"), 100)
        );
        return channel -> client.execute(MemoryRollupAction.INSTANCE, req, new RestToXContentListener<>(channel));
    }
}
