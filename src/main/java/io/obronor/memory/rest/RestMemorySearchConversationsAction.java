/*
 * Runs a caller-supplied search over the conversations of a scope. The scope comes from URL
 * parameters, and the request body, if there is one, is parsed as a full search source. Both go
 * into a search conversations request executed through the node client, and RestToXContentListener
 * writes the response to the channel.
 */
package io.obronor.memory.rest;

import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.core.search.builder.SearchSourceBuilder;
import io.skylite.core.xcontent.XContentParser;
import io.skylite.memory.model.MemoryScope;
import io.skylite.memory.transport.SearchConversationsAction;
import io.skylite.memory.transport.SearchConversationsRequest;

import java.io.IOException;
import java.util.List;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.action.RestToXContentListener;

/**
 * {@code POST /_plugins/_memory/conversations/_search}. Arbitrary search source against
 * the scope's conversations.
 */
public class RestMemorySearchConversationsAction extends BaseRestHandler {
    @Override
    public String getName() {
        return "memory_search_conversations_action";
    }

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(new RestHandler.Route(RestRequest.Method.POST, "/_plugins/_memory/conversations/_search"));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        // The scope is taken from query parameters rather than the body, because the whole body is
        // consumed as the search source below.
        MemoryScope scope = MemoryRestUtils.scopeFromParams(request);
        // The source stays null when the request has no body, and that null is passed to the
        // transport request as is.
        SearchSourceBuilder source = null;
        if (request.hasContent()) {
            source = new SearchSourceBuilder();
            try (XContentParser parser = request.contentParser()) {
                source.parseXContent(parser);
            }
        }
        SearchConversationsRequest req = new SearchConversationsRequest(scope, source);
        return channel -> client.execute(SearchConversationsAction.INSTANCE, req, new RestToXContentListener<>(channel));
    }
}
