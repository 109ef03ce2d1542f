/*
 * Request of the learn status and learn cancel actions: a learn job id within a scope.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionRequestValidationException;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.memory.model.MemoryScope;

import java.io.IOException;

/** A learn job by id; the id is required. */
public class MemoryLearnJobRequest extends ActionRequest {

    /**
     * May be null; the optional read and write carry a null scope across the wire, and
     * MemoryRequests.checkTenant in validate decides whether that is acceptable.
     */
    private final MemoryScope scope;
    private final String jobId;

    public MemoryLearnJobRequest(MemoryScope scope, String jobId) {
        this.scope = scope;
        this.jobId = jobId;
    }

    public MemoryLearnJobRequest(StreamInput in) throws IOException {
        super(in);
        this.scope = in.readOptionalWriteable(MemoryScope::new);
        // Read as an optional string, so a missing id survives the round trip and is rejected only
        // by validate.
        this.jobId = in.readOptionalString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalWriteable(scope);
        out.writeOptionalString(jobId);
    }

    @Override
    public ActionRequestValidationException validate() {
        // Errors accumulate: the tenant check's result is the base, and a blank job id adds one
        // more error, so a request with both problems reports both at once.
        ActionRequestValidationException e = MemoryRequests.checkTenant(scope, null);
        if (MemoryRequests.blank(jobId)) {
            e = ActionRequestValidationException.addValidationError("[job_id] is required", e);
        }
        // Returns the tenant check's result, with the job id error added when needed.
        return e;
    }

    public MemoryScope scope() {
        return scope;
    }

    public String jobId() {
        return jobId;
    }
}
