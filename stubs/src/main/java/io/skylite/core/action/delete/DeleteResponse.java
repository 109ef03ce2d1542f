/* Stand-in for the host engine's DeleteResponse. */
package io.skylite.core.action.delete;

import io.skylite.core.action.DocWriteResponse;

/** The outcome of a delete: DELETED, or NOT_FOUND for a missing document. */
public class DeleteResponse extends DocWriteResponse {

    public DeleteResponse(String index, String id, long seqNo, long primaryTerm, Result result) {
        super(index, id, seqNo, primaryTerm, result);
    }
}
