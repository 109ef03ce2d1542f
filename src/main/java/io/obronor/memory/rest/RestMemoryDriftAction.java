/*
 * Parses a drift check from the POST body (a scope, a goal, a list of constraints and a response)
 * into a MemoryDriftRequest and executes MemoryDriftAction, with the result relayed as XContent.
 */
package io.obronor.memory.rest;

import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.memory.transport.MemoryDriftAction;
import io.skylite.memory.transport.MemoryDriftRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.action.RestToXContentListener;

public class RestMemoryDriftAction extends BaseRestHandler {

    @Override
    public String getName() {
        return "memory_drift_check_action";
    }

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(new RestHandler.Route(RestRequest.Method.POST, "/_plugins/_memory/drift/check"));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        // The body is parsed unconditionally, without the empty-map substitution the CRUD handlers
        // use for bodiless requests.
        Map<String, Object> body = MemoryRestUtils.body(request);
        List<String> constraints = new ArrayList<>();
        // A missing or non-array constraints value leaves the list empty; each element becomes
        // text through String.valueOf, so 3 becomes "3" and a null element becomes "null".
        if (body.get("constraints") instanceof List<?> l) {
            for (Object o : l) constraints.add(String.valueOf(o));
        }
        MemoryDriftRequest req = new MemoryDriftRequest(
            MemoryRestUtils.parseScope(body),
            MemoryRestUtils.str(body.get("goal")),
            constraints,
            MemoryRestUtils.str(body.get("response"))
        );
        return channel -> client.execute(MemoryDriftAction.INSTANCE, req, new RestToXContentListener<>(channel));
    }
}
