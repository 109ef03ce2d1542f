/*
 * An embedding model and the coordinates of the provider that serves it, as an org policy's allowed
 * model or a merged per-user selection. Stored with the same field names as OrgPolicy.
 */
package io.skylite.memory.model;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.common.io.stream.Writeable;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.Map;

/** An embedding model spec; unset strings are null and an unset dimension is 0. */
public record EmbeddingSpec(
    String provider,
    String model,
    int dimension,
    String endpoint,
    String region,
    String gcpProject,
    String gcpLocation,
    String azureApiVersion,
    String azureVisionModelVersion
) implements Writeable, ToXContentObject {

    public EmbeddingSpec(StreamInput in) throws IOException {
        this(in.readOptionalString(), in.readOptionalString(), in.readVInt(), in.readOptionalString(),
            in.readOptionalString(), in.readOptionalString(), in.readOptionalString(), in.readOptionalString(),
            in.readOptionalString());
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeOptionalString(provider);
        out.writeOptionalString(model);
        // Negative dimensions are clamped to 0, the same "unset" value, because they go out as a
        // VInt. The write order must match the reading constructor field for field, or every later
        // field is read misaligned.
        out.writeVInt(Math.max(0, dimension));
        out.writeOptionalString(endpoint);
        out.writeOptionalString(region);
        out.writeOptionalString(gcpProject);
        out.writeOptionalString(gcpLocation);
        out.writeOptionalString(azureApiVersion);
        out.writeOptionalString(azureVisionModelVersion);
    }

    /** This spec's set values over {@code fallback}'s: blank strings and a dimension of 0 or less take the fallback. */
    public EmbeddingSpec merge(EmbeddingSpec fallback) {
        // A null fallback leaves this spec unchanged and returns the same instance.
        if (fallback == null) {
            return this;
        }
        // Each field is chosen on its own. Example: this has model "m", provider "  " and
        // dimension 0, and the fallback has model "x", provider "p" and dimension 768. The result
        // has model "m", provider "p" and dimension 768. If the fallback's value is also null, the
        // merged field stays null.
        return new EmbeddingSpec(pick(provider, fallback.provider), pick(model, fallback.model),
            dimension > 0 ? dimension : fallback.dimension, pick(endpoint, fallback.endpoint),
            pick(region, fallback.region), pick(gcpProject, fallback.gcpProject), pick(gcpLocation, fallback.gcpLocation),
            pick(azureApiVersion, fallback.azureApiVersion), pick(azureVisionModelVersion, fallback.azureVisionModelVersion));
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject();
        Sources.field(builder, "provider", provider);
        Sources.field(builder, "model", model);
        // A dimension of 0 or less is left out of the object, so fromSource reads it back as 0.
        if (dimension > 0) {
            builder.field("dimension", dimension);
        }
        Sources.field(builder, "endpoint", endpoint);
        Sources.field(builder, "region", region);
        Sources.field(builder, "gcp_project", gcpProject);
        Sources.field(builder, "gcp_location", gcpLocation);
        Sources.field(builder, "azure_api_version", azureApiVersion);
        Sources.field(builder, "azure_vision_model_version", azureVisionModelVersion);
        return builder.endObject();
    }

    /** Reads a stored (or request) object; a missing or non-numeric dimension is 0. */
    public static EmbeddingSpec fromSource(Map<String, Object> src) {
        Object dim = src.get("dimension");
        // A numeric JSON value is truncated by intValue, so 768.9 becomes 768. Any other
        // non-string type falls back to 0.
        int dimension = dim instanceof Number n ? n.intValue() : 0;
        // A numeric string is accepted as well: " 768 " is trimmed and parsed to 768, while "abc"
        // fails with IllegalArgumentException. A blank string keeps the value 0.
        if (dim instanceof String s && !s.isBlank()) {
            try {
                dimension = Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("[dimension] must be an integer, got [" + s + "]");
            }
        }
        return new EmbeddingSpec(Sources.str(src.get("provider")), Sources.str(src.get("model")), dimension,
            Sources.str(src.get("endpoint")), Sources.str(src.get("region")), Sources.str(src.get("gcp_project")),
            Sources.str(src.get("gcp_location")), Sources.str(src.get("azure_api_version")),
            Sources.str(src.get("azure_vision_model_version")));
    }

    /**
     * Null and whitespace-only strings both count as unset and give way to the fallback.
     */
    private static String pick(String mine, String fallback) {
        return mine == null || mine.isBlank() ? fallback : mine;
    }
}
