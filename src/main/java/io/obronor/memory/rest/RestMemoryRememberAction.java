/*
 * Accepts a single memory to store. The JSON body supplies the scope, content, role, an optional
 * fact type, pinning, tags, image data, parent and trace references, an infer flag and strategies.
 * Each is converted through MemoryRestUtils into one argument of the remember request, and the
 * node client then executes the remember action while RestToXContentListener writes its response
 * to the channel.
 */
package io.obronor.memory.rest;

import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.memory.model.FactType;
import io.skylite.memory.transport.MemoryRememberAction;
import io.skylite.memory.transport.MemoryRememberRequest;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.action.RestToXContentListener;

/**
 * {@code POST /_plugins/_memory/remember}. Body: {org,application?,user?,content,role?,image?,
 * image_mime?,fact_type?,pinned?,tags?,parent_id?,trace_number?,infer?,strategies?}.
 */
public class RestMemoryRememberAction extends BaseRestHandler {
    @Override
    public String getName() {
        return "memory_remember_action";
    }

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(new RestHandler.Route(RestRequest.Method.POST, "/_plugins/_memory/remember"));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        Map<String, Object> body = MemoryRestUtils.body(request);
        // fact_type is read ahead of the constructor so that FactType.fromWire is called only on a
        // non-null string; when str returns null, the request gets a null fact type instead.
        String factType = MemoryRestUtils.str(body.get("fact_type"));
        // Arguments are positional, so each body field must stay in the slot the
        // MemoryRememberRequest constructor expects, whatever order the class comment lists them
        // in.
        MemoryRememberRequest req = new MemoryRememberRequest(
            MemoryRestUtils.parseScope(body),
            MemoryRestUtils.str(body.get("content")),
            MemoryRestUtils.str(body.get("role")),
            factType == null ? null : FactType.fromWire(factType),
            MemoryRestUtils.bool(body.get("pinned")),
            MemoryRestUtils.tags(body.get("tags")),
            MemoryRestUtils.str(body.get("image")),
            MemoryRestUtils.str(body.get("image_mime")),
            MemoryRestUtils.str(body.get("parent_id")),
            MemoryRestUtils.integer(body.get("trace_number")),
            MemoryRestUtils.bool(body.get("infer")),
            MemoryRestUtils.strategies(body.get("strategies"))
        );
        return channel -> client.execute(MemoryRememberAction.INSTANCE, req, new RestToXContentListener<>(channel));
    }
}
