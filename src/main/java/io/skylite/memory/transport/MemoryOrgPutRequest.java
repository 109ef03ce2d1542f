/*
 * Request of the org put action: an org's embedding model binding, provider coordinates and allowed
 * per-user models.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionRequestValidationException;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.memory.model.EmbeddingSpec;

import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

/** Org put: the org is required and must be a valid org label; unset fields take the deployment defaults. */
public class MemoryOrgPutRequest extends ActionRequest {

    /**
     * A valid org (tenancy label): it is part of index names, so lower-case letters and digits with single
     * {@code -} or {@code _} between them (no {@code __}, the index-name separator), at most 64 characters.
     */
    public static final Pattern ORG_PATTERN = Pattern.compile("^(?=.{1,64}$)[a-z0-9]+(?:[-_][a-z0-9]+)*$");

    /**
     * The only field validate() requires; MemoryRequests.checkOrg tests it against ORG_PATTERN, so
     * "acme-eu_2" passes while "Acme", "acme__eu", "-acme" or a 65-character label are rejected.
     */
    private final String org;
    private final String model;
    /**
     * validate() accepts 0, which stands for the default dimension, and rejects negatives; a
     * positive value is taken as given.
     */
    private final int dimension;
    private final String provider;
    private final String endpoint;
    private final String region;
    private final String gcpProject;
    private final String gcpLocation;
    private final String azureApiVersion;
    private final String azureVisionModelVersion;
    /**
     * Never null: both constructors fill it, and the first turns a null argument into an empty
     * list.
     */
    private final List<EmbeddingSpec> allowedModels;

    public MemoryOrgPutRequest(String org, String model, int dimension, String provider, String endpoint, String region,
                               String gcpProject, String gcpLocation, String azureApiVersion,
                               String azureVisionModelVersion, List<EmbeddingSpec> allowedModels) {
        this.org = org;
        this.model = model;
        this.dimension = dimension;
        this.provider = provider;
        this.endpoint = endpoint;
        this.region = region;
        this.gcpProject = gcpProject;
        this.gcpLocation = gcpLocation;
        this.azureApiVersion = azureApiVersion;
        this.azureVisionModelVersion = azureVisionModelVersion;
        // List.copyOf gives an unmodifiable snapshot, so later changes to the caller's list do not
        // reach the request; a null element throws NullPointerException here.
        this.allowedModels = allowedModels == null ? List.of() : List.copyOf(allowedModels);
    }

    /**
     * Reads the fields in exactly the order writeTo writes them; adding, removing or reordering a
     * field must change both methods together or every later field is misread.
     */
    public MemoryOrgPutRequest(StreamInput in) throws IOException {
        super(in);
        this.org = in.readOptionalString();
        this.model = in.readOptionalString();
        this.dimension = in.readInt();
        this.provider = in.readOptionalString();
        this.endpoint = in.readOptionalString();
        this.region = in.readOptionalString();
        this.gcpProject = in.readOptionalString();
        this.gcpLocation = in.readOptionalString();
        this.azureApiVersion = in.readOptionalString();
        this.azureVisionModelVersion = in.readOptionalString();
        this.allowedModels = in.readList(EmbeddingSpec::new);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // The parent's fields go first, matching super(in) at the head of the stream constructor.
        super.writeTo(out);
        out.writeOptionalString(org);
        out.writeOptionalString(model);
        out.writeInt(dimension);
        out.writeOptionalString(provider);
        out.writeOptionalString(endpoint);
        out.writeOptionalString(region);
        out.writeOptionalString(gcpProject);
        out.writeOptionalString(gcpLocation);
        out.writeOptionalString(azureApiVersion);
        out.writeOptionalString(azureVisionModelVersion);
        out.writeList(allowedModels);
    }

    @Override
    public ActionRequestValidationException validate() {
        // With required set to true, a null org yields "[org] is required"; a non-null org is
        // matched against the pattern instead.
        ActionRequestValidationException e = MemoryRequests.checkOrg("org", org, true, null);
        // Errors accumulate into one exception; e.g. org "Acme" with dimension -1 reports two
        // errors.
        if (dimension < 0) {
            e = ActionRequestValidationException.addValidationError("[dimension] must be >= 0 (0 = the default)", e);
        }
        // Null when both checks passed.
        return e;
    }

    public String org() {
        return org;
    }

    public String model() {
        return model;
    }

    /** The vector dimension, or 0 for the default's. */
    public int dimension() {
        return dimension;
    }

    public String provider() {
        return provider;
    }

    public String endpoint() {
        return endpoint;
    }

    public String region() {
        return region;
    }

    public String gcpProject() {
        return gcpProject;
    }

    public String gcpLocation() {
        return gcpLocation;
    }

    public String azureApiVersion() {
        return azureApiVersion;
    }

    public String azureVisionModelVersion() {
        return azureVisionModelVersion;
    }

    /** Further models the org's users may select (never null). */
    public List<EmbeddingSpec> allowedModels() {
        return allowedModels;
    }
}
