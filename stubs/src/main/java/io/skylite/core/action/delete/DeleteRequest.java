/* Stand-in for the host engine's DeleteRequest: deletes one document by id. */
package io.skylite.core.action.delete;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.DocWriteRequest;
import io.skylite.core.action.WriteRequest;
import io.skylite.core.action.index.IndexRequest;

/** Delete a document, optionally only at a given sequence number and primary term. */
public class DeleteRequest extends ActionRequest implements DocWriteRequest {
    private final String index;
    private final String id;
    private long ifSeqNo = IndexRequest.UNASSIGNED_SEQ_NO;
    private long ifPrimaryTerm = 0L;

    public DeleteRequest(String index, String id) {
        this.index = index;
        this.id = id;
    }

    @Override
    public String index() {
        return index;
    }

    @Override
    public String id() {
        return id;
    }

    /** The stand-in has one shard, so routing is ignored. */
    public DeleteRequest routing(String routing) {
        return this;
    }

    /** Every write is visible at once in the stand-in. */
    public DeleteRequest setRefreshPolicy(WriteRequest.RefreshPolicy policy) {
        return this;
    }

    public long ifSeqNo() {
        return ifSeqNo;
    }

    public DeleteRequest setIfSeqNo(long seqNo) {
        this.ifSeqNo = seqNo;
        return this;
    }

    public long ifPrimaryTerm() {
        return ifPrimaryTerm;
    }

    public DeleteRequest setIfPrimaryTerm(long term) {
        this.ifPrimaryTerm = term;
        return this;
    }
}
