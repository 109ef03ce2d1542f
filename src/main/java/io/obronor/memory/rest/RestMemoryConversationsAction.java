/*
 * Serves the conversation CRUD routes from one handler that picks a transport action from the HTTP
 * method and from whether a conversation_id path parameter is bound. Every branch first parses the
 * optional body and a scope from it, then builds a typed request and executes it with the node
 * client, relaying the response as XContent. The returned lambda runs the action only once the
 * framework supplies a channel, so all parsing, and any failure in it, happens before anything
 * executes.
 */
package io.obronor.memory.rest;

import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.memory.model.MemoryScope;
import io.skylite.memory.transport.ConversationCreateAction;
import io.skylite.memory.transport.ConversationCreateRequest;
import io.skylite.memory.transport.ConversationDeleteAction;
import io.skylite.memory.transport.ConversationDeleteRequest;
import io.skylite.memory.transport.ConversationGetAction;
import io.skylite.memory.transport.ConversationGetRequest;
import io.skylite.memory.transport.ConversationListAction;
import io.skylite.memory.transport.ConversationListRequest;
import io.skylite.memory.transport.ConversationUpdateAction;
import io.skylite.memory.transport.ConversationUpdateRequest;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.action.RestToXContentListener;

/**
 * CRUD for conversation containers.
 *
 * <p>{@code POST /_plugins/_memory/conversations} — create
 * <br>{@code GET /_plugins/_memory/conversations?from=&size=} — list (scope-filtered)
 * <br>{@code GET /_plugins/_memory/conversations/{id}} — get
 * <br>{@code PUT /_plugins/_memory/conversations/{id}} — update name / additional_info
 * <br>{@code DELETE /_plugins/_memory/conversations/{id}} — delete
 */
public class RestMemoryConversationsAction extends BaseRestHandler {

    @Override
    public String getName() {
        return "memory_conversations_action";
    }

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(
            new RestHandler.Route(RestRequest.Method.POST, "/_plugins/_memory/conversations"),
            new RestHandler.Route(RestRequest.Method.GET, "/_plugins/_memory/conversations"),
            new RestHandler.Route(RestRequest.Method.GET, "/_plugins/_memory/conversations/{conversation_id}"),
            new RestHandler.Route(RestRequest.Method.PUT, "/_plugins/_memory/conversations/{conversation_id}"),
            new RestHandler.Route(RestRequest.Method.DELETE, "/_plugins/_memory/conversations/{conversation_id}")
        );
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        // Null on the collection routes (POST and the list GET) because only the
        // /{conversation_id} routes bind this parameter; the default branch relies on that to tell
        // get from list.
        String conversationId = request.param("conversation_id");
        // Requests without content, such as plain GETs and DELETEs, get an empty map so the body
        // helper is not called and every body lookup below yields null.
        Map<String, Object> body = request.hasContent() ? MemoryRestUtils.body(request) : Map.of();
        // Scope is taken from the body for every method, including GET and DELETE.
        MemoryScope scope = MemoryRestUtils.parseScope(body);

        // Only POST, PUT and DELETE are matched explicitly; anything else falls to default, and
        // routes() limits that to GET.
        switch (request.method()) {
            case POST -> {
                ConversationCreateRequest req = new ConversationCreateRequest(
                    scope,
                    MemoryRestUtils.str(body.get("name")),
                    MemoryRestUtils.str(body.get("application_type")),
                    MemoryRestUtils.tags(body.get("additional_info"))
                );
                return channel -> client.execute(ConversationCreateAction.INSTANCE, req, new RestToXContentListener<>(channel));
            }
            case PUT -> {
                // The update carries only name and additional_info; application_type is read on
                // create alone.
                ConversationUpdateRequest req = new ConversationUpdateRequest(
                    scope,
                    conversationId,
                    MemoryRestUtils.str(body.get("name")),
                    MemoryRestUtils.tags(body.get("additional_info"))
                );
                return channel -> client.execute(ConversationUpdateAction.INSTANCE, req, new RestToXContentListener<>(channel));
            }
            case DELETE -> {
                ConversationDeleteRequest req = new ConversationDeleteRequest(scope, conversationId);
                return channel -> client.execute(ConversationDeleteAction.INSTANCE, req, new RestToXContentListener<>(channel));
            }
            default -> {
                // GET — either by id or list
                if (conversationId != null) {
                    ConversationGetRequest req = new ConversationGetRequest(scope, conversationId);
                    return channel -> client.execute(ConversationGetAction.INSTANCE, req, new RestToXContentListener<>(channel));
                }
                // A query parameter wins over the body value, which only serves as its default:
                // ?size=10 with body size 20 gives 10, body size 20 alone gives 20, and neither
                // gives 0, the same for from.
                ConversationListRequest req = new ConversationListRequest(
                    scope,
                    request.paramAsInt("from", MemoryRestUtils.intOr(body.get("from"), 0)),
                    request.paramAsInt("size", MemoryRestUtils.intOr(body.get("size"), 0))
                );
                return channel -> client.execute(ConversationListAction.INSTANCE, req, new RestToXContentListener<>(channel));
            }
        }
    }
}
