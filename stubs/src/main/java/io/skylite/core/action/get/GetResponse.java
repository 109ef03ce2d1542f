/* Stand-in for the host engine's GetResponse. */
package io.skylite.core.action.get;

import io.skylite.core.action.ActionResponse;

import java.util.Map;

/** A fetched document: its source (null when missing), sequence number and primary term. */
public class GetResponse extends ActionResponse {
    private final Map<String, Object> source;
    private final long seqNo;
    private final long primaryTerm;

    public GetResponse(Map<String, Object> source, long seqNo, long primaryTerm) {
        this.source = source;
        this.seqNo = seqNo;
        this.primaryTerm = primaryTerm;
    }

    public boolean isExists() {
        return source != null;
    }

    public Map<String, Object> getSourceAsMap() {
        return source;
    }

    public long getSeqNo() {
        return seqNo;
    }

    public long getPrimaryTerm() {
        return primaryTerm;
    }
}
