/*
 * Reports memory statistics. The GET route takes no parameters or body, so every call sends a
 * fresh, empty stats request through the node client, and RestToXContentListener writes whatever
 * response the stats action returns.
 */
package io.obronor.memory.rest;

import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.memory.transport.MemoryStatsAction;
import io.skylite.memory.transport.MemoryStatsRequest;

import java.io.IOException;
import java.util.List;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.action.RestToXContentListener;

/** {@code GET /_plugins/_memory/stats}. */
public class RestMemoryStatsAction extends BaseRestHandler {
    @Override
    public String getName() {
        return "memory_stats_action";
    }

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(new RestHandler.Route(RestRequest.Method.GET, "/_plugins/_memory/stats"));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        // Nothing is read from the request before the lambda is returned, so no input is checked
        // here.
        return channel -> client.execute(MemoryStatsAction.INSTANCE, new MemoryStatsRequest(),
            new RestToXContentListener<>(channel));
    }
}
