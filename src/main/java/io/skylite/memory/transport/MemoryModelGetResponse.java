/* Response of the model get action: the caller's org, user, resolved embedding model and the org's allowed models. */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionResponse;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.List;

/** Renders {@code {org, user, model, dimension, allowed}}. */
public class MemoryModelGetResponse extends ActionResponse implements ToXContentObject {

    private final String org;
    private final String user;
    private final String model;
    private final int dimension;
    private final List<String> allowedModels;

    public MemoryModelGetResponse(String org, String user, String model, int dimension, List<String> allowedModels) {
        this.org = org;
        this.user = user;
        this.model = model;
        this.dimension = dimension;
        this.allowedModels = allowedModels == null ? List.of() : List.copyOf(allowedModels);
    }

    public MemoryModelGetResponse(StreamInput in) throws IOException {
        super(in);
        this.org = in.readOptionalString();
        this.user = in.readOptionalString();
        this.model = in.readOptionalString();
        this.dimension = in.readInt();
        this.allowedModels = in.readStringList();
    }

    public String org() {
        return org;
    }

    public String user() {
        return user;
    }

    public String model() {
        return model;
    }

    public int dimension() {
        return dimension;
    }

    public List<String> allowedModels() {
        return allowedModels;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalString(org);
        out.writeOptionalString(user);
        out.writeOptionalString(model);
        out.writeInt(dimension);
        out.writeStringCollection(allowedModels);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        return builder.startObject()
            .field("org", org)
            .field("user", user)
            .field("model", model)
            .field("dimension", dimension)
            .array("allowed", allowedModels.toArray(new String[0]))
            .endObject();
    }
}
