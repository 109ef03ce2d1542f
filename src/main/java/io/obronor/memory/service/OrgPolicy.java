/*
 * Holds one organization's embedding policy as an immutable record and converts it between three
 * forms: a binary transport stream (writeTo and the StreamInput constructor), an object written
 * through XContentBuilder (toXContent), and a parsed source map (fromSource). The stream reader
 * and writer must handle fields in exactly the same order, because stream fields carry no names.
 * toXContent leaves out null optionals and an empty allowed-models list, and fromSource reads
 * those missing keys back as null and an empty list, so unset values survive a round trip through
 * stored source.
 */
package io.obronor.memory.service;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.common.io.stream.Writeable;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.memory.model.EmbeddingSpec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Per-tenant (organization) policy for the memory API: the embedding model, its vector
 * dimension, and optional upstream coordinates for the embedding provider, plus the set of
 * further admissible models. Optional fields are {@code null} when unset.
 */
public record OrgPolicy(
    String org,
    String model,          // encoder model id — may be null
    int dimension,         // embedding vector dimension for this model
    long createdAtMillis,  // epoch-millis when this policy was created
    // Optional provider coordinates (null when unset):
    String provider,
    String endpoint,
    String region,
    String gcpProject,
    String gcpLocation,
    String azureApiVersion,
    String azureVisionModelVersion,
    List<EmbeddingSpec> allowedModels    // further admissible models;
                           // copied unmodifiable in the compact ctor
) implements Writeable, ToXContentObject {

    /** Wire/source field names. */
    public static final String ORG = "org";
    /**
     * These keys are what toXContent writes and fromSource reads, so renaming one changes the
     * stored format, and documents written under the old key would read back as null or 0.
     */
    public static final String MODEL = "model";
    public static final String DIMENSION = "dimension";
    public static final String CREATED_AT = "created_at";
    public static final String PROVIDER = "provider";
    public static final String ENDPOINT = "endpoint";
    public static final String REGION = "region";
    public static final String GCP_PROJECT = "gcp_project";
    public static final String GCP_LOCATION = "gcp_location";
    public static final String AZURE_API_VERSION = "azure_api_version";
    public static final String AZURE_VISION_MODEL_VERSION = "azure_vision_model_version";
    public static final String ALLOWED_MODELS = "allowed_models";

    /** Canonical ctor: a null {@code allowedModels} becomes empty; otherwise it is copied unmodifiable. */
    public OrgPolicy {
        // Every constructor ends here, so allowedModels is never null afterwards; this lets
        // toXContent call isEmpty and writeTo call writeList without a null check.
        allowedModels = allowedModels == null ? List.of() : List.copyOf(allowedModels);
    }

    /** Convenience ctor without provider coordinates or allowed models: every override null. */
    public OrgPolicy(final String org, final String model, final int dimension, final long createdAtMillis) {
        this(org, model, dimension, createdAtMillis, null, null, null, null, null, null, null, List.of());
    }

    /** Convenience ctor without allowed models. */
    public OrgPolicy(final String org, final String model, final int dimension, final long createdAtMillis,
                     final String provider, final String endpoint, final String region, final String gcpProject,
                     final String gcpLocation, final String azureApiVersion, final String azureVisionModelVersion) {
        this(org, model, dimension, createdAtMillis, provider, endpoint, region, gcpProject,
            gcpLocation, azureApiVersion, azureVisionModelVersion, List.of());
    }

    public OrgPolicy(final StreamInput in) throws IOException {
        // Reads in writeTo's order: org as a required string, model as optional, dimension as a
        // variable-length int, the creation time as a fixed long, seven optional coordinate
        // strings, then the list decoded element by element through the EmbeddingSpec stream
        // constructor.
        this(in.readString(), in.readOptionalString(), in.readVInt(), in.readLong(),
            in.readOptionalString(), in.readOptionalString(), in.readOptionalString(), in.readOptionalString(),
            in.readOptionalString(), in.readOptionalString(), in.readOptionalString(),
            in.readList(EmbeddingSpec::new));
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        // Unlike model and the coordinates, org uses the non-optional form, so the reader expects
        // it to be present.
        out.writeString(org);
        out.writeOptionalString(model);
        // Must stay paired with readVInt; writing a fixed-width int here would shift every later
        // field for the reader.
        out.writeVInt(dimension);
        out.writeLong(createdAtMillis);
        out.writeOptionalString(provider);
        out.writeOptionalString(endpoint);
        out.writeOptionalString(region);
        out.writeOptionalString(gcpProject);
        out.writeOptionalString(gcpLocation);
        out.writeOptionalString(azureApiVersion);
        out.writeOptionalString(azureVisionModelVersion);
        // The list goes last; moving or inserting a field anywhere in this sequence breaks reading
        // by the stream constructor.
        out.writeList(allowedModels);
    }

    @Override
    public XContentBuilder toXContent(final XContentBuilder builder, final ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field(ORG, org);
        // A null model gets no key, and fromSource turns the missing key back into null.
        if (model != null) {
            builder.field(MODEL, model);
        }
        // Both primitives are always written, even when they are 0.
        builder.field(DIMENSION, dimension);
        builder.field(CREATED_AT, createdAtMillis);
        writeOptional(builder, PROVIDER, provider);
        writeOptional(builder, ENDPOINT, endpoint);
        writeOptional(builder, REGION, region);
        writeOptional(builder, GCP_PROJECT, gcpProject);
        writeOptional(builder, GCP_LOCATION, gcpLocation);
        writeOptional(builder, AZURE_API_VERSION, azureApiVersion);
        writeOptional(builder, AZURE_VISION_MODEL_VERSION, azureVisionModelVersion);
        // An empty list writes no allowed_models key at all; fromSource maps a missing key to an
        // empty list, so both read back the same.
        if (!allowedModels.isEmpty()) {
            builder.startArray(ALLOWED_MODELS);
            for (final EmbeddingSpec spec : allowedModels) {
                // Each spec writes its own object as one element of the array.
                spec.toXContent(builder, params);
            }
            builder.endArray();
        }
        return builder.endObject();
    }

    private static void writeOptional(final XContentBuilder builder, final String field, final String value)
            throws IOException {
        if (value != null) {
            builder.field(field, value);
        }
    }

    /** A policy's stored {@code _source} map → policy; unset optionals stay null, absent allowed_models → []. */
    @SuppressWarnings("unchecked")
    public static OrgPolicy fromSource(final Map<String, Object> src) {
        final String org = str(src.get(ORG));
        final String model = str(src.get(MODEL));
        // Any Number is accepted, so a stored 1024 parsed as Integer or Long gives 1024; a missing
        // key or a non-numeric value gives 0.
        final int dimension = src.get(DIMENSION) instanceof Number n ? n.intValue() : 0;
        final long createdAt = src.get(CREATED_AT) instanceof Number n ? n.longValue() : 0;
        final List<EmbeddingSpec> allowed = new ArrayList<>();
        // A value that is not a list yields no allowed models, and elements that are not maps are
        // skipped rather than failing the whole policy.
        if (src.get(ALLOWED_MODELS) instanceof List<?> list) {
            for (final Object o : list) {
                if (o instanceof Map<?, ?> m) {
                    allowed.add(EmbeddingSpec.fromSource((Map<String, Object>) m));
                }
            }
        }
        // The mutable list is passed as-is; the compact constructor copies it into an unmodifiable
        // one.
        return new OrgPolicy(org, model, dimension, createdAt, str(src.get(PROVIDER)),
            str(src.get(ENDPOINT)), str(src.get(REGION)), str(src.get(GCP_PROJECT)), str(src.get(GCP_LOCATION)),
            str(src.get(AZURE_API_VERSION)), str(src.get(AZURE_VISION_MODEL_VERSION)), allowed);
    }

    private static String str(final Object o) {
        // Uses toString, so a non-string stored value such as the number 5 becomes "5" instead of
        // failing.
        return o == null ? null : o.toString();
    }
}
