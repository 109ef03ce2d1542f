/*
 * Searches the messages of one conversation. The conversation id comes from the path, the scope
 * from URL parameters and an optional search source from the body. All three form the search
 * messages request that the node client executes, and the response is rendered as XContent.
 */
package io.obronor.memory.rest;

import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.core.search.builder.SearchSourceBuilder;
import io.skylite.core.xcontent.XContentParser;
import io.skylite.memory.model.MemoryScope;
import io.skylite.memory.transport.SearchMessagesAction;
import io.skylite.memory.transport.SearchMessagesRequest;

import java.io.IOException;
import java.util.List;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.action.RestToXContentListener;

/**
 * {@code POST /_plugins/_memory/conversations/{conversation_id}/messages/_search}.
 */
public class RestMemorySearchMessagesAction extends BaseRestHandler {
    @Override
    public String getName() {
        return "memory_search_messages_action";
    }

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(new RestHandler.Route(RestRequest.Method.POST,
            "/_plugins/_memory/conversations/{conversation_id}/messages/_search"));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        String conversationId = request.param("conversation_id");
        MemoryScope scope = MemoryRestUtils.scopeFromParams(request);
        SearchSourceBuilder source = null;
        // Parsing happens during preparation inside try-with-resources, so the parser is closed
        // even if parseXContent throws; a malformed body therefore fails before any action is
        // executed.
        if (request.hasContent()) {
            source = new SearchSourceBuilder();
            try (XContentParser parser = request.contentParser()) {
                source.parseXContent(parser);
            }
        }
        // A missing body leaves source null, and it is passed through unchanged alongside the
        // scope and conversation id.
        SearchMessagesRequest req = new SearchMessagesRequest(scope, conversationId, source);
        return channel -> client.execute(SearchMessagesAction.INSTANCE, req, new RestToXContentListener<>(channel));
    }
}
