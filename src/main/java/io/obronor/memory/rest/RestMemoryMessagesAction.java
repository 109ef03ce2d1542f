/*
 * Serves message-turn routes by choosing one of five transport actions from the bound path
 * parameter, the path suffix and the HTTP method. A message_id parameter selects the per-message
 * routes (traces, update, get), and its absence selects the per-conversation collection (create or
 * list). Each branch parses the optional body and a scope first, then builds a typed request and
 * executes it with the node client, writing the response as XContent.
 */
package io.obronor.memory.rest;

import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.memory.model.MemoryScope;
import io.skylite.memory.transport.InteractionCreateAction;
import io.skylite.memory.transport.InteractionCreateRequest;
import io.skylite.memory.transport.InteractionGetAction;
import io.skylite.memory.transport.InteractionGetRequest;
import io.skylite.memory.transport.InteractionListAction;
import io.skylite.memory.transport.InteractionListRequest;
import io.skylite.memory.transport.InteractionTracesAction;
import io.skylite.memory.transport.InteractionTracesRequest;
import io.skylite.memory.transport.InteractionUpdateAction;
import io.skylite.memory.transport.InteractionUpdateRequest;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.action.RestToXContentListener;

/**
 * Message-turn CRUD within a conversation.
 *
 * <p>{@code POST /.../conversations/{cid}/messages} — create
 * <br>{@code GET /.../conversations/{cid}/messages?from=&size=} — list
 * <br>{@code GET /.../messages/{message_id}} — get one
 * <br>{@code GET /.../messages/{message_id}/traces} — traces of this message
 * <br>{@code PUT /.../messages/{message_id}} — update response + additional_info
 */
public class RestMemoryMessagesAction extends BaseRestHandler {

    @Override
    public String getName() {
        return "memory_messages_action";
    }

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(
            new RestHandler.Route(RestRequest.Method.POST, "/_plugins/_memory/conversations/{conversation_id}/messages"),
            new RestHandler.Route(RestRequest.Method.GET, "/_plugins/_memory/conversations/{conversation_id}/messages"),
            new RestHandler.Route(RestRequest.Method.GET, "/_plugins/_memory/messages/{message_id}"),
            new RestHandler.Route(RestRequest.Method.GET, "/_plugins/_memory/messages/{message_id}/traces"),
            new RestHandler.Route(RestRequest.Method.PUT, "/_plugins/_memory/messages/{message_id}")
        );
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        // Bound only on the /messages/{message_id} routes, while conversation_id is bound only on
        // the /conversations/{conversation_id}/messages routes, so exactly one of the two is
        // non-null for any registered route.
        String messageId = request.param("message_id");
        String conversationId = request.param("conversation_id");
        // Bodiless requests get an empty map, so every body lookup below yields null.
        Map<String, Object> body = request.hasContent() ? MemoryRestUtils.body(request) : Map.of();
        MemoryScope scope = MemoryRestUtils.parseScope(body);

        // The traces check runs before the method check; the only registered /traces route is GET,
        // and the path suffix is what separates it from GET /messages/{message_id}, which binds
        // the same parameter.
        if (messageId != null) {
            // /messages/{message_id}[/traces] — GET or PUT.
            if (request.path().endsWith("/traces")) {
                InteractionTracesRequest req = new InteractionTracesRequest(scope, messageId);
                return channel -> client.execute(InteractionTracesAction.INSTANCE, req, new RestToXContentListener<>(channel));
            }
            // Only PUT reaches the update; any other method on /messages/{message_id} falls
            // through to the single-message get.
            if (request.method() == RestRequest.Method.PUT) {
                InteractionUpdateRequest req = new InteractionUpdateRequest(
                    scope,
                    messageId,
                    MemoryRestUtils.str(body.get("response")),
                    MemoryRestUtils.tags(body.get("additional_info"))
                );
                return channel -> client.execute(InteractionUpdateAction.INSTANCE, req, new RestToXContentListener<>(channel));
            }
            // GET /messages/{message_id}
            InteractionGetRequest req = new InteractionGetRequest(scope, messageId);
            return channel -> client.execute(InteractionGetAction.INSTANCE, req, new RestToXContentListener<>(channel));
        }

        // message_id absent → operate over the conversation collection.
        if (request.method() == RestRequest.Method.POST) {
            // Create takes eight values from the body plus the path's conversation id;
            // trace_number goes through integer rather than intOr, so no default is supplied here.
            InteractionCreateRequest req = new InteractionCreateRequest(
                scope,
                conversationId,
                MemoryRestUtils.str(body.get("input")),
                MemoryRestUtils.str(body.get("prompt_template")),
                MemoryRestUtils.str(body.get("response")),
                MemoryRestUtils.str(body.get("origin")),
                MemoryRestUtils.tags(body.get("additional_info")),
                MemoryRestUtils.str(body.get("parent_interaction_id")),
                MemoryRestUtils.integer(body.get("trace_number"))
            );
            return channel -> client.execute(InteractionCreateAction.INSTANCE, req, new RestToXContentListener<>(channel));
        }
        // Any non-POST collection request is the list GET; from and size follow the
        // query-parameter-first rule, e.g. ?from=5 with body from 10 gives 5, and with neither
        // present both are 0.
        InteractionListRequest req = new InteractionListRequest(
            scope,
            conversationId,
            request.paramAsInt("from", MemoryRestUtils.intOr(body.get("from"), 0)),
            request.paramAsInt("size", MemoryRestUtils.intOr(body.get("size"), 0))
        );
        return channel -> client.execute(InteractionListAction.INSTANCE, req, new RestToXContentListener<>(channel));
    }
}
