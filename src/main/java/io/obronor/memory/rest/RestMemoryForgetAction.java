/*
 * Turns a POST forget request into a MemoryForgetRequest carrying the scope, a pinned exemption
 * flag and a list of ids, and executes MemoryForgetAction with the response written to the channel
 * as XContent.
 */
package io.obronor.memory.rest;

import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.memory.transport.MemoryForgetAction;
import io.skylite.memory.transport.MemoryForgetRequest;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.action.RestToXContentListener;

public class RestMemoryForgetAction extends BaseRestHandler {

    @Override
    public String getName() {
        return "memory_forget_action";
    }

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(new RestHandler.Route(RestRequest.Method.POST, "/_plugins/_memory/forget"));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        Map<String, Object> body = MemoryRestUtils.body(request);
        // pinnedExempt is true when the key is absent, and only a present pinned_exempt value is
        // passed through bool, so an empty body {} yields true.
        boolean pinnedExempt = body.containsKey("pinned_exempt")
            ? MemoryRestUtils.bool(body.get("pinned_exempt")) : true;
        List<String> ids = MemoryRestUtils.stringList(body.get("ids"));
        MemoryForgetRequest req = new MemoryForgetRequest(MemoryRestUtils.parseScope(body), pinnedExempt, ids);
        return channel -> client.execute(MemoryForgetAction.INSTANCE, req, new RestToXContentListener<>(channel));
    }
}
