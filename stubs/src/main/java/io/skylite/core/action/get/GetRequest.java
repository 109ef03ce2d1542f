/* Stand-in for the host engine's GetRequest: reads one document by id. */
package io.skylite.core.action.get;

import io.skylite.core.action.ActionRequest;

/** Get a document by index (or single-index alias) and id; the stand-in is always realtime. */
public class GetRequest extends ActionRequest {
    private final String index;
    private final String id;

    public GetRequest(String index, String id) {
        this.index = index;
        this.id = id;
    }

    public String index() {
        return index;
    }

    public String id() {
        return id;
    }

    public GetRequest realtime(boolean realtime) {
        return this;
    }
}
