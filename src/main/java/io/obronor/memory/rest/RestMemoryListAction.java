/*
 * Browses stored items. The handler validates the POST body in the package-visible parse, runs
 * MemoryListAction and renders the result as XContent. parse checks only shapes: tags must be a
 * map, and non-numeric paging values become sentinel numbers rather than exceptions.
 */
package io.obronor.memory.rest;

import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.memory.transport.MemoryListAction;
import io.skylite.memory.transport.MemoryListRequest;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.action.RestToXContentListener;

/**
 * {@code POST /_plugins/_memory/list} — browse stored items.
 */
public class RestMemoryListAction extends BaseRestHandler {

    @Override
    public String getName() {
        return "memory_list_action";
    }

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(new RestHandler.Route(RestRequest.Method.POST, "/_plugins/_memory/list"));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        MemoryListRequest req = parse(MemoryRestUtils.body(request));
        return channel -> client.execute(MemoryListAction.INSTANCE, req, new RestToXContentListener<>(channel));
    }

    /** parse + validate the JSON body. */
    static MemoryListRequest parse(Map<String, Object> body) {
        Object tags = body.get("tags");
        // tags may be absent, but a present non-map value fails the request here.
        if (tags != null && !(tags instanceof Map)) {
            throw new IllegalArgumentException("tags must be an object of tag name to value");
        }
        // A present but non-numeric from/size is a validation error; absent means default.
        return new MemoryListRequest(MemoryRestUtils.parseScope(body),
            MemoryRestUtils.tags(tags),
            intOrInvalid(body.get("from"), 0, -1),
            intOrInvalid(body.get("size"), 50, 0));
    }

    /**
     * Returns absent for null, the converted value when MemoryRestUtils.integer yields one, and
     * invalid when it yields null.
     */
    private static int intOrInvalid(Object o, int absent, int invalid) {
        if (o == null) {
            return absent;
        }
        Integer v = MemoryRestUtils.integer(o);
        return v == null ? invalid : v;
    }
}
