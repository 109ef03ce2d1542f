/* Stand-in for the host engine's BaseRestHandler: the base of the module's REST handlers. */
package org.opensearch.rest;

import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestChannel;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;

import java.io.IOException;

/** A handler that turns a request into a consumer of the channel, then runs it. */
public abstract class BaseRestHandler implements RestHandler {

    /** Does the work for one request and answers on the channel. */
    @FunctionalInterface
    public interface RestChannelConsumer {
        void accept(RestChannel channel) throws Exception;
    }

    /** The handler's name. */
    public abstract String getName();

    /** Reads the request (failing early on bad input) and returns what answers it. */
    protected abstract RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException;

    @Override
    public final void handleRequest(RestRequest request, RestChannel channel, NodeClient client) throws Exception {
        RestChannelConsumer consumer = prepareRequest(request, client);
        consumer.accept(channel);
    }
}
