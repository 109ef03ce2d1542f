/*
 * Reports memory usage at two levels. The bare route asks the usage action for instance totals,
 * while the org route asks the per-org usage action with either one named org or, for the _all
 * keyword, a null target. Each branch executes through the node client and writes its response
 * with RestToXContentListener.
 */
package io.obronor.memory.rest;

import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.memory.transport.MemoryUsageAction;
import io.skylite.memory.transport.MemoryUsageAllAction;
import io.skylite.memory.transport.MemoryUsageAllRequest;
import io.skylite.memory.transport.MemoryUsageRequest;

import java.io.IOException;
import java.util.List;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.action.RestToXContentListener;

/**
 * {@code GET /_plugins/_memory/usage} (instance totals) and
 * {@code GET /_plugins/_memory/usage/{org}} (one org; {@code _all} → all orgs).
 */
public class RestMemoryUsageAction extends BaseRestHandler {
    private static final String ALL = "_all";

    @Override
    public String getName() {
        return "memory_usage_action";
    }

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(
            new RestHandler.Route(RestRequest.Method.GET, "/_plugins/_memory/usage"),
            new RestHandler.Route(RestRequest.Method.GET, "/_plugins/_memory/usage/{org}")
        );
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        String org = request.param("org");
        // A null org means the bare /_plugins/_memory/usage route matched, since only the other
        // route has an org placeholder.
        if (org == null) {
            return channel -> client.execute(MemoryUsageAction.INSTANCE, new MemoryUsageRequest(),
                new RestToXContentListener<>(channel));
        }
        // Translates the _all keyword into a null target: /usage/_all sends target null, while
        // /usage/sales sends target "sales".
        String target = ALL.equals(org) ? null : org;
        return channel -> client.execute(MemoryUsageAllAction.INSTANCE, new MemoryUsageAllRequest(target),
            new RestToXContentListener<>(channel));
    }
}
