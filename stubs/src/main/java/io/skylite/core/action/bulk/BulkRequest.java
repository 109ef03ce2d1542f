/* Stand-in for the host engine's BulkRequest: several document writes in one call. */
package io.skylite.core.action.bulk;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.DocWriteRequest;
import io.skylite.core.action.WriteRequest;
import io.skylite.core.action.delete.DeleteRequest;
import io.skylite.core.action.index.IndexRequest;
import io.skylite.core.action.update.UpdateRequest;

import java.util.ArrayList;
import java.util.List;

/** Index, update and delete items, run in order, each with its own outcome. */
public class BulkRequest extends ActionRequest {
    private final List<DocWriteRequest> requests = new ArrayList<>();

    public BulkRequest add(IndexRequest request) {
        requests.add(request);
        return this;
    }

    public BulkRequest add(DeleteRequest request) {
        requests.add(request);
        return this;
    }

    public BulkRequest add(UpdateRequest request) {
        requests.add(request);
        return this;
    }

    public List<DocWriteRequest> requests() {
        return requests;
    }

    public int numberOfActions() {
        return requests.size();
    }

    /** Every write is visible at once in the stand-in. */
    public BulkRequest setRefreshPolicy(WriteRequest.RefreshPolicy policy) {
        return this;
    }
}
