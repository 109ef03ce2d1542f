/*
 * Turns a POST body into a MemoryCurateRequest and runs MemoryCurateAction on the node client,
 * rendering the response as XContent. The public static parse can be used apart from the handler.
 * It checks the exchange, ops and facts fields and throws IllegalArgumentException on the first
 * malformed one. Scope, model, dry_run, older and source pass through MemoryRestUtils converters
 * without further checks.
 */
package io.obronor.memory.rest;

import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.memory.curate.CurateOp;
import io.skylite.memory.curate.Exchange;
import io.skylite.memory.curate.OpParser;
import io.skylite.memory.transport.MemoryCurateAction;
import io.skylite.memory.transport.MemoryCurateRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.action.RestToXContentListener;

/**
 * {@code POST /_plugins/_memory/curate} — curate memory from one exchange,
 * or apply caller-supplied ops or facts. Thin parser + delegate.
 */
public class RestMemoryCurateAction extends BaseRestHandler {

    @Override
    public String getName() {
        return "memory_curate_action";
    }

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(new RestHandler.Route(RestRequest.Method.POST, "/_plugins/_memory/curate"));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        // Parsing happens before the channel consumer is returned, so a malformed body fails the
        // request without ever dispatching the transport action.
        MemoryCurateRequest req = parse(MemoryRestUtils.body(request));
        return channel -> client.execute(MemoryCurateAction.INSTANCE, req, new RestToXContentListener<>(channel));
    }

    @SuppressWarnings("unchecked")
    public static MemoryCurateRequest parse(Map<String, Object> body) {
        // exchange stays null when the field is absent; only a map is accepted, and any other
        // non-null value is rejected.
        Exchange exchange = null;
        Object rawExchange = body.get("exchange");
        if (rawExchange instanceof Map<?, ?> m) {
            exchange = new Exchange(MemoryRestUtils.str(m.get("user")), MemoryRestUtils.str(m.get("assistant")));
        } else if (rawExchange != null) {
            throw new IllegalArgumentException("[exchange] must be an object with [user] and [assistant]");
        }

        // null means the body had no ops field, while an empty list in the body yields an empty
        // non-null list, so the two cases stay distinct in the request.
        List<CurateOp> ops = null;
        if (body.get("ops") != null) {
            ops = new ArrayList<>();
            if (!(body.get("ops") instanceof List<?> list)) throw new IllegalArgumentException("[ops] must be a list");
            int i = 0;
            for (Object o : list) {
                // Non-map entries and maps for which OpParser.fromMap returns null both count as
                // invalid; i names the offending entry, so a string at position 2 gives
                // "[ops][2]".
                CurateOp op = o instanceof Map<?, ?> m ? OpParser.fromMap((Map<String, Object>) m) : null;
                if (op == null) throw new IllegalArgumentException("[ops][" + i + "] is not an add, update or delete");
                ops.add(op);
                i++;
            }
        }

        // Each fact becomes an add op; only text is type-checked as a String, and kind is read
        // through MemoryRestUtils.str.
        List<CurateOp> facts = null;
        if (body.get("facts") != null) {
            facts = new ArrayList<>();
            if (!(body.get("facts") instanceof List<?> list)) throw new IllegalArgumentException("[facts] must be a list");
            int i = 0;
            for (Object o : list) {
                if (o instanceof Map<?, ?> m && m.get("text") instanceof String text) {
                    facts.add(CurateOp.add(text, MemoryRestUtils.str(m.get("kind"))));
                    i++;
                } else {
                    throw new IllegalArgumentException("[facts][" + i + "] must be an object with [text] and [kind]");
                }
            }
        }

        // exchange, ops and facts are each passed as null when their field is absent; dry_run and
        // older go through MemoryRestUtils.bool.
        return new MemoryCurateRequest(MemoryRestUtils.parseScope(body), exchange, ops, facts,
            MemoryRestUtils.str(body.get("model")), MemoryRestUtils.bool(body.get("dry_run")),
            MemoryRestUtils.bool(body.get("older")), MemoryRestUtils.str(body.get("source")));
    }
}
