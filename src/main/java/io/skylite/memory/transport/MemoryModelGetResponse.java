/*
 * Response of the model get action: the caller's org, user, resolved embedding model and the org's
 * allowed models.
 */
package io.skylite.memory.transport;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.List;

/** The put response's fields plus the allowed models: renders {@code {org, user, model, dimension, allowed}}. */
public class MemoryModelGetResponse extends MemoryModelPutResponse {

    private final List<String> allowedModels;

    public MemoryModelGetResponse(String org, String user, String model, int dimension, List<String> allowedModels) {
        super(org, user, model, dimension);
        this.allowedModels = allowedModels == null ? List.of() : List.copyOf(allowedModels);
    }

    public MemoryModelGetResponse(StreamInput in) throws IOException {
        super(in);
        this.allowedModels = in.readStringList();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeStringCollection(allowedModels);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        return fields(builder.startObject()).array("allowed", allowedModels.toArray(new String[0])).endObject();
    }
}
