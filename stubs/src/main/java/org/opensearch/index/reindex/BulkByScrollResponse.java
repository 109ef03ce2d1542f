/* Stand-in for the host engine's BulkByScrollResponse: the outcome of a delete-by-query. */
package org.opensearch.index.reindex;

import io.skylite.core.action.ActionResponse;

import java.util.List;

/** How many documents were deleted; the stand-in has no partial failures or version conflicts. */
public class BulkByScrollResponse extends ActionResponse {
    private final long deleted;

    public BulkByScrollResponse(long deleted) {
        this.deleted = deleted;
    }

    public long getDeleted() {
        return deleted;
    }

    public List<Exception> getBulkFailures() {
        return List.of();
    }

    public List<Exception> getSearchFailures() {
        return List.of();
    }

    public long getVersionConflicts() {
        return 0L;
    }
}
