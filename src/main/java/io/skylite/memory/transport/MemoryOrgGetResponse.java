/*
 * Response of the org get action: the org bindings asked for (one, none, or all), without their
 * allow-lists.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionResponse;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.common.io.stream.Writeable;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.List;

/** Renders {@code {"orgs": [OrgInfo...]}}. */
public class MemoryOrgGetResponse extends ActionResponse implements ToXContentObject {

    /** One org binding; unset provider coordinates are null and left out of the rendering. */
    public record OrgInfo(String org, String model, int dimension, long createdAtMillis, String provider,
                          String endpoint, String region, String gcpProject, String gcpLocation,
                          String azureApiVersion, String azureVisionModelVersion) implements Writeable, ToXContentObject {

        /**
         * Reads the eleven components in declaration order: org and model as optional strings,
         * dimension as an int, createdAtMillis as a long, then the seven provider strings as
         * optional strings.
         */
        public OrgInfo(StreamInput in) throws IOException {
            this(in.readOptionalString(), in.readOptionalString(), in.readInt(), in.readLong(), in.readOptionalString(),
                in.readOptionalString(), in.readOptionalString(), in.readOptionalString(), in.readOptionalString(),
                in.readOptionalString(), in.readOptionalString());
        }

        /**
         * Writes in the same order the stream constructor reads, so a component added or moved
         * must change both together, or every later field would be read into the wrong slot.
         */
        @Override
        public void writeTo(StreamOutput out) throws IOException {
            out.writeOptionalString(org);
            out.writeOptionalString(model);
            out.writeInt(dimension);
            out.writeLong(createdAtMillis);
            out.writeOptionalString(provider);
            out.writeOptionalString(endpoint);
            out.writeOptionalString(region);
            out.writeOptionalString(gcpProject);
            out.writeOptionalString(gcpLocation);
            out.writeOptionalString(azureApiVersion);
            out.writeOptionalString(azureVisionModelVersion);
        }

        @Override
        public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
            // Wraps fields in an object of its own so each binding becomes one element of the orgs
            // array.
            return fields(builder.startObject()).endObject();
        }

        /** Writes the binding's fields into the open object. */
        XContentBuilder fields(XContentBuilder builder) throws IOException {
            // These four keys are always present: org and model appear as JSON null when unset,
            // and created_at carries the raw millisecond value.
            builder.field("org", org).field("model", model).field("dimension", dimension).field("created_at", createdAtMillis);
            // Provider coordinates go through optional, so only the ones that are set appear; for
            // example, provider "p" and region "r" with the rest null add just those two keys.
            optional(builder, "provider", provider);
            optional(builder, "endpoint", endpoint);
            optional(builder, "region", region);
            optional(builder, "gcp_project", gcpProject);
            optional(builder, "gcp_location", gcpLocation);
            optional(builder, "azure_api_version", azureApiVersion);
            optional(builder, "azure_vision_model_version", azureVisionModelVersion);
            return builder;
        }

        /**
         * Skips a null value instead of writing JSON null, which is why the set of keys varies
         * from binding to binding.
         */
        private static void optional(XContentBuilder builder, String name, String value) throws IOException {
            if (value != null) {
                builder.field(name, value);
            }
        }
    }

    /**
     * Never null: a null list becomes empty, which renders as {"orgs": []}, and anything else is
     * copied into an unmodifiable list.
     */
    private final List<OrgInfo> orgs;

    public MemoryOrgGetResponse(List<OrgInfo> orgs) {
        this.orgs = orgs == null ? List.of() : List.copyOf(orgs);
    }

    public MemoryOrgGetResponse(StreamInput in) throws IOException {
        super(in);
        // Each binding is read with OrgInfo's stream constructor, which pairs with writeList in
        // writeTo.
        this.orgs = in.readList(OrgInfo::new);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeList(orgs);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject().startArray("orgs");
        for (OrgInfo org : orgs) {
            // params pass through to each binding, although OrgInfo's rendering does not read
            // them.
            org.toXContent(builder, params);
        }
        return builder.endArray().endObject();
    }
}
