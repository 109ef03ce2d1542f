/*
 * Request of the drift check: a scope with an optional goal, constraints and response to score.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionRequestValidationException;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.memory.model.MemoryScope;

import java.io.IOException;
import java.util.List;

/** Drift check: any of goal, constraints and response; at least one of them. */
public class MemoryDriftRequest extends ActionRequest {

    private final MemoryScope scope;
    private final String goal;
    private final List<String> constraints;
    private final String response;

    public MemoryDriftRequest(MemoryScope scope, String goal, List<String> constraints, String response) {
        this.scope = scope;
        this.goal = goal;
        this.constraints = constraints == null ? List.of() : List.copyOf(constraints);
        this.response = response;
    }

    public MemoryDriftRequest(StreamInput in) throws IOException {
        super(in);
        this.scope = in.readOptionalWriteable(MemoryScope::new);
        this.goal = in.readOptionalString();
        this.constraints = in.readStringList();
        this.response = in.readOptionalString();
    }

    public MemoryScope scope() {
        return scope;
    }

    public String goal() {
        return goal;
    }

    public List<String> constraints() {
        return constraints;
    }

    public String response() {
        return response;
    }

    /** Refuses a check with nothing to set and nothing to score (blank values count as absent). */
    @Override
    public ActionRequestValidationException validate() {
        boolean anyConstraint = constraints.stream().anyMatch(c -> MemoryRequests.blank(c) == false);
        if (MemoryRequests.blank(goal) && MemoryRequests.blank(response) && anyConstraint == false) {
            return ActionRequestValidationException.addValidationError(
                "memory_drift_check requires at least one of 'goal', 'constraints', or 'response'", null);
        }
        return null;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalWriteable(scope);
        out.writeOptionalString(goal);
        out.writeStringCollection(constraints);
        out.writeOptionalString(response);
    }
}
