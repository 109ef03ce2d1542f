/* Stand-in for the host engine's UpdateResponse. */
package io.skylite.core.action.update;

import io.skylite.core.action.DocWriteResponse;

/** The outcome of an update: CREATED (upsert), UPDATED or NOOP. */
public class UpdateResponse extends DocWriteResponse {

    public UpdateResponse(String index, String id, long seqNo, long primaryTerm, Result result) {
        super(index, id, seqNo, primaryTerm, result);
    }
}
