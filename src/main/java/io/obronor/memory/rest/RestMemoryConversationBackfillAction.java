/*
 * Turns the conversation backfill POST into a MemoryConversationBackfillRequest from two optional
 * body fields and executes MemoryConversationBackfillAction, relaying the result to the channel as
 * XContent.
 */
package io.obronor.memory.rest;

import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.memory.transport.MemoryConversationBackfillAction;
import io.skylite.memory.transport.MemoryConversationBackfillRequest;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.action.RestToXContentListener;

/**
 * Conversation backfill endpoint.
 *
 * <p>{@code POST /_plugins/_memory/conversations/_backfill}
 *
 * <p>Body (all optional):
 * <pre>
 * {
 *   "default_org": "example_org",   // fallback org
 *   "drop_source": false            // defaults to false
 * }
 * </pre>
 */
public class RestMemoryConversationBackfillAction extends BaseRestHandler {

    @Override
    public String getName() {
        return "memory_conversation_backfill_action";
    }

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(
            new RestHandler.Route(RestRequest.Method.POST, "/_plugins/_memory/conversations/_backfill")
        );
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        Map<String, Object> body = MemoryRestUtils.body(request);
        // default_org stays null when the key is missing, so the transport request then carries no
        // fallback org at all; only a present key is passed through str.
        String defaultOrg = body.containsKey("default_org") ? MemoryRestUtils.str(body.get("default_org")) : null;
        // The && short-circuits, so bool is consulted only when drop_source is present; for an
        // empty body {} the flag is false without calling bool.
        boolean dropSource = body.containsKey("drop_source") && MemoryRestUtils.bool(body.get("drop_source"));

        MemoryConversationBackfillRequest req = new MemoryConversationBackfillRequest(defaultOrg, dropSource);
        return channel -> client.execute(MemoryConversationBackfillAction.INSTANCE, req, new RestToXContentListener<>(channel));
    }
}
