/* Stand-in for the host engine's DocWriteResponse: the outcome of a single-document write. */
package io.skylite.core.action;

/** Index, id, sequence number, primary term and result of one document write. */
public abstract class DocWriteResponse extends ActionResponse {

    /** What the write did. */
    public enum Result { CREATED, UPDATED, DELETED, NOT_FOUND, NOOP }

    private final String index;
    private final String id;
    private final long seqNo;
    private final long primaryTerm;
    private final Result result;

    protected DocWriteResponse(String index, String id, long seqNo, long primaryTerm, Result result) {
        this.index = index;
        this.id = id;
        this.seqNo = seqNo;
        this.primaryTerm = primaryTerm;
        this.result = result;
    }

    public String getIndex() {
        return index;
    }

    public String getId() {
        return id;
    }

    public long getSeqNo() {
        return seqNo;
    }

    public long getPrimaryTerm() {
        return primaryTerm;
    }

    public Result getResult() {
        return result;
    }
}
