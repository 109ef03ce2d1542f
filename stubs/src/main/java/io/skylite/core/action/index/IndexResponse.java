/* Stand-in for the host engine's IndexResponse. */
package io.skylite.core.action.index;

import io.skylite.core.action.DocWriteResponse;

/** The outcome of an index request: CREATED or UPDATED. */
public class IndexResponse extends DocWriteResponse {

    public IndexResponse(String index, String id, long seqNo, long primaryTerm, Result result) {
        super(index, id, seqNo, primaryTerm, result);
    }
}
