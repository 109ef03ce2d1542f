/* Stand-in for the host engine's DeleteRequest: deletes one document by id. */
package io.skylite.core.action.delete;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.DocWriteRequest;
import io.skylite.core.action.WriteRequest;
import io.skylite.core.action.index.IndexRequest;

/** Delete a document, optionally only at a given sequence number and primary term. */
public class DeleteRequest extends ActionRequest implements DocWriteRequest<DeleteRequest>, WriteRequest<DeleteRequest> {
    private final String index;
    private final String id;
    private String routing;
    private RefreshPolicy refreshPolicy = RefreshPolicy.NONE;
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

    public DeleteRequest routing(String routing) {
        this.routing = routing;
        return this;
    }

    @Override
    public DeleteRequest setRefreshPolicy(RefreshPolicy policy) {
        this.refreshPolicy = policy;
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
