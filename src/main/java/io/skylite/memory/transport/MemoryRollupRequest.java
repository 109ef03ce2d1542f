/*
 * Request of the rollup action: fold a scope's memories older than some days into one summary.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionRequestValidationException;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.memory.model.MemoryScope;

import java.io.IOException;

/** Rollup: {@code olderThanDays >= 0}; {@code maxSources <= 0} means the service default. */
public class MemoryRollupRequest extends ActionRequest {

    /**
     * May be null; validate() then skips the tenant check.
     */
    private final MemoryScope scope;
    /**
     * Must be at least 0, so 0 is accepted and -1 is rejected.
     */
    private final int olderThanDays;
    /**
     * Not validated, so any int, negatives included, reaches the handler unchanged.
     */
    private final int maxSources;

    public MemoryRollupRequest(MemoryScope scope, int olderThanDays, int maxSources) {
        this.scope = scope;
        this.olderThanDays = olderThanDays;
        this.maxSources = maxSources;
    }

    /**
     * Read order mirrors writeTo; both methods must change together.
     */
    public MemoryRollupRequest(StreamInput in) throws IOException {
        super(in);
        this.scope = in.readOptionalWriteable(MemoryScope::new);
        this.olderThanDays = in.readInt();
        this.maxSources = in.readInt();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalWriteable(scope);
        out.writeInt(olderThanDays);
        out.writeInt(maxSources);
    }

    @Override
    public ActionRequestValidationException validate() {
        // A null tenant passes, since checkTenant does not require one; a set tenant must match
        // the org pattern.
        ActionRequestValidationException e = MemoryRequests.checkTenant(scope, null);
        // e.g. olderThanDays -1 adds an error, and 0 passes.
        if (olderThanDays < 0) {
            e = ActionRequestValidationException.addValidationError("[older_than_days] must be >= 0", e);
        }
        // Returns null when both checks passed; maxSources is not checked here.
        return e;
    }

    public MemoryScope scope() {
        return scope;
    }

    public int olderThanDays() {
        return olderThanDays;
    }

    public int maxSources() {
        return maxSources;
    }
}
