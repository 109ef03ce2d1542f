/*
 * Response of the org put action: the org binding as stored (defaults filled in), and a note when
 * its embedding space changed.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionResponse;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;

/** Renders the binding's fields as org get does, plus {@code note} when set. */
public class MemoryOrgPutResponse extends ActionResponse implements ToXContentObject {

    private final MemoryOrgGetResponse.OrgInfo binding;
    private final String note;

    public MemoryOrgPutResponse(String org, String model, int dimension, long createdAtMillis, String provider,
                                String endpoint, String region, String gcpProject, String gcpLocation,
                                String azureApiVersion, String azureVisionModelVersion, String note) {
        this.binding = new MemoryOrgGetResponse.OrgInfo(org, model, dimension, createdAtMillis, provider, endpoint,
            region, gcpProject, gcpLocation, azureApiVersion, azureVisionModelVersion);
        this.note = note;
    }

    public MemoryOrgPutResponse(StreamInput in) throws IOException {
        super(in);
        this.binding = new MemoryOrgGetResponse.OrgInfo(in);
        this.note = in.readOptionalString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        binding.writeTo(out);
        out.writeOptionalString(note);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        binding.fields(builder.startObject());
        if (note != null) {
            builder.field("note", note);
        }
        return builder.endObject();
    }
}
