/*
 * Serves three learn routes from one handler, choosing by whether a job_id path parameter exists
 * and then by method. Without job_id it starts a job: the JSON body is copied, merged with the
 * wait_for_completion query parameter if given, and parsed by LearnRequests.parse. With job_id it
 * builds a MemoryLearnJobRequest from the scope query parameters and either polls status or
 * cancels.
 */
package io.obronor.memory.rest;

import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.memory.learn.LearnRequests;
import io.skylite.memory.transport.MemoryLearnAction;
import io.skylite.memory.transport.MemoryLearnCancelAction;
import io.skylite.memory.transport.MemoryLearnJobRequest;
import io.skylite.memory.transport.MemoryLearnRequest;
import io.skylite.memory.transport.MemoryLearnStatusAction;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.action.RestToXContentListener;

/**
 * {@code /_plugins/_memory/learn} — run, poll, or cancel a learn job. Thin
 * handler; body parsing is {@link LearnRequests}.
 */
public class RestMemoryLearnAction extends BaseRestHandler {

    @Override
    public String getName() {
        return "memory_learn_action";
    }

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(
            new RestHandler.Route(RestRequest.Method.POST, "/_plugins/_memory/learn"),
            new RestHandler.Route(RestRequest.Method.GET, "/_plugins/_memory/learn/{job_id}"),
            new RestHandler.Route(RestRequest.Method.POST, "/_plugins/_memory/learn/{job_id}/_cancel"));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        String jobId = request.param("job_id");
        if (jobId == null) {
            // Copied into a LinkedHashMap because the next step may add a key; the copy keeps
            // field order and leaves the map from MemoryRestUtils.body unmodified.
            Map<String, Object> body = new LinkedHashMap<>(MemoryRestUtils.body(request));
            String wait = request.param("wait_for_completion");
            if (wait != null) {
                // The query parameter replaces any wait_for_completion field in the body and is
                // stored as a string.
                body.put("wait_for_completion", wait);
            }
            MemoryLearnRequest req = LearnRequests.parse(body);
            return channel -> client.execute(MemoryLearnAction.INSTANCE, req, new RestToXContentListener<>(channel));
        }
        // Scope comes from query parameters here, not a body, since the status and cancel routes
        // read none.
        MemoryLearnJobRequest req = new MemoryLearnJobRequest(MemoryRestUtils.scopeFromParams(request), jobId);
        // Any other method with a job_id is the POST _cancel route, the only other route carrying
        // {job_id}.
        if (request.method() == RestRequest.Method.GET) {
            return channel -> client.execute(MemoryLearnStatusAction.INSTANCE, req, new RestToXContentListener<>(channel));
        }
        return channel -> client.execute(MemoryLearnCancelAction.INSTANCE, req, new RestToXContentListener<>(channel));
    }
}
