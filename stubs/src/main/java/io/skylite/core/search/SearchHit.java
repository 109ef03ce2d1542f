/* Stand-in for the host engine's SearchHit. */
package io.skylite.core.search;

import java.util.Map;

/** One matching document: concrete index, id, score, source (null when not fetched), seqNo and primary term. */
public class SearchHit {
    private final String index;
    private final String id;
    private final float score;
    private final Map<String, Object> source;
    private final long seqNo;
    private final long primaryTerm;

    public SearchHit(String index, String id, float score, Map<String, Object> source, long seqNo, long primaryTerm) {
        this.index = index;
        this.id = id;
        this.score = score;
        this.source = source;
        this.seqNo = seqNo;
        this.primaryTerm = primaryTerm;
    }

    public String getIndex() {
        return index;
    }

    public String getId() {
        return id;
    }

    public float getScore() {
        return score;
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
