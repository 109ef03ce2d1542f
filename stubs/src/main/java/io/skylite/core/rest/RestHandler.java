/* Stand-in for the host engine's RestHandler: something that serves REST routes. */
package io.skylite.core.rest;

import io.skylite.core.client.node.NodeClient;

import java.util.List;

/** Serves requests on its routes. */
public interface RestHandler {

    /** The routes served: a method and a path template with {@code {param}} segments. */
    List<Route> routes();

    /** Handles one request; the answer goes to {@code channel} (maybe later, from another thread). */
    void handleRequest(RestRequest request, RestChannel channel, NodeClient client) throws Exception;

    /** A method and a path template such as {@code /_plugins/_memory/org/{org}}. */
    record Route(RestRequest.Method method, String path) {}
}
