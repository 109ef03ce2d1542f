/*
 * Response of the model put action: the caller's org, user and the embedding model now resolved for
 * them.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionResponse;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;

/** Renders {@code {org, user, model, dimension}}. */
public class MemoryModelPutResponse extends ActionResponse implements ToXContentObject {

    private final String org;
    private final String user;
    private final String model;
    /**
     * A primitive, so unlike the three strings it always has a value on the wire and in the
     * rendering.
     */
    private final int dimension;

    public MemoryModelPutResponse(String org, String user, String model, int dimension) {
        this.org = org;
        this.user = user;
        this.model = model;
        this.dimension = dimension;
    }

    /**
     * The strings are read as optional, so a null org, user or model survives the round trip; a
     * subclass reads its own fields after these four, so this order must match writeTo.
     */
    public MemoryModelPutResponse(StreamInput in) throws IOException {
        super(in);
        this.org = in.readOptionalString();
        this.user = in.readOptionalString();
        this.model = in.readOptionalString();
        this.dimension = in.readInt();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalString(org);
        out.writeOptionalString(user);
        out.writeOptionalString(model);
        out.writeInt(dimension);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        // Delegates to fields so a subclass can add keys between fields and endObject;
        // MemoryModelGetResponse adds allowed that way.
        return fields(builder.startObject()).endObject();
    }

    /** Writes org, user, model and dimension into the open object. */
    protected XContentBuilder fields(XContentBuilder builder) throws IOException {
        // Null strings are written as JSON null rather than left out; for example org "a", user
        // null, model "m" and dimension 4 give {"org":"a","user":null,"model":"m","dimension":4}.
        return builder.field("org", org).field("user", user).field("model", model).field("dimension", dimension);
    }
}
