/*
 * Response of the recall action: the recalled memories with their fused scores.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionResponse;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.memory.model.RecallResult;

import java.io.IOException;

/** Renders the result: {@code {"hits": [...]}}. */
public class MemoryRecallResponse extends ActionResponse implements ToXContentObject {

    /**
     * Carries the hits; the transport form and the rendered form both come from RecallResult
     * itself.
     */
    private final RecallResult result;

    public MemoryRecallResponse(RecallResult result) {
        this.result = result;
    }

    public MemoryRecallResponse(StreamInput in) throws IOException {
        super(in);
        this.result = new RecallResult(in);
    }

    public RecallResult result() {
        return result;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        result.writeTo(out);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        // Rendering is delegated entirely to RecallResult, so the outer object comes from its
        // toXContent and this class adds no fields.
        return result.toXContent(builder, params);
    }
}
