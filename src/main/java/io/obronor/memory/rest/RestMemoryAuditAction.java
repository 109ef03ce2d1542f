/*
 * Exposes a POST endpoint that reads scope and paging fields from the JSON body, builds a
 * MemoryAuditRequest and runs MemoryAuditAction through the node client, with the transport
 * response written back to the channel as XContent.
 */
package io.obronor.memory.rest;

import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.memory.transport.MemoryAuditAction;
import io.skylite.memory.transport.MemoryAuditRequest;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.action.RestToXContentListener;

public class RestMemoryAuditAction extends BaseRestHandler {

    @Override
    public String getName() {
        return "memory_audit_action";
    }

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(new RestHandler.Route(RestRequest.Method.POST, "/_plugins/_memory/audit"));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        Map<String, Object> body = MemoryRestUtils.body(request);
        // The body is parsed unconditionally, and from and size come from it with 0 and 50 passed
        // as the intOr fallbacks; the scope is parsed from the same map.
        MemoryAuditRequest req = new MemoryAuditRequest(
            MemoryRestUtils.parseScope(body),
            MemoryRestUtils.intOr(body.get("from"), 0),
            MemoryRestUtils.intOr(body.get("size"), 50)
        );
        return channel -> client.execute(MemoryAuditAction.INSTANCE, req, new RestToXContentListener<>(channel));
    }
}
