/*
 * Request of the model put action: the embedding model the caller selects from the org's allowed
 * models.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;

import java.io.IOException;

/** Model put: the model to select (checked against the org's allow-list by the action). */
public class MemoryModelPutRequest extends ActionRequest {

    private final String model;

    public MemoryModelPutRequest(String model) {
        this.model = model;
    }

    public MemoryModelPutRequest(StreamInput in) throws IOException {
        super(in);
        this.model = in.readOptionalString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalString(model);
    }

    public String model() {
        return model;
    }
}
