/*
 * Request of the recall action: a text query and/or a base64 image, how many hits, and an optional
 * decay half-life.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionRequestValidationException;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.memory.model.MemoryScope;

import java.io.IOException;

/** Recall: a query or an image is required; {@code k >= 1}; a set half-life is {@code >= 0} (0 turns decay off). */
public class MemoryRecallRequest extends ActionRequest {

    /**
     * May be null; validate() then skips the tenant check.
     */
    private final MemoryScope scope;
    private final String query;
    /**
     * Must be at least 1; there is no upper bound here.
     */
    private final int k;
    private final String image;
    private final String imageMime;
    /**
     * Boxed so null means the configured half-life, kept distinct from 0, which turns decay off.
     */
    private final Double decayHalfLifeDays;

    public MemoryRecallRequest(MemoryScope scope, String query, int k, String image, String imageMime,
                               Double decayHalfLifeDays) {
        this.scope = scope;
        this.query = query;
        this.k = k;
        this.image = image;
        this.imageMime = imageMime;
        this.decayHalfLifeDays = decayHalfLifeDays;
    }

    /**
     * Read order mirrors writeTo; both methods must change together.
     */
    public MemoryRecallRequest(StreamInput in) throws IOException {
        super(in);
        this.scope = in.readOptionalWriteable(MemoryScope::new);
        this.query = in.readOptionalString();
        this.k = in.readVInt();
        this.image = in.readOptionalString();
        this.imageMime = in.readOptionalString();
        // The optional read keeps null distinct from any number, so a missing half-life stays
        // missing after transport.
        this.decayHalfLifeDays = in.readOptionalDouble();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalWriteable(scope);
        out.writeOptionalString(query);
        out.writeVInt(k);
        out.writeOptionalString(image);
        out.writeOptionalString(imageMime);
        out.writeOptionalDouble(decayHalfLifeDays);
    }

    @Override
    public ActionRequestValidationException validate() {
        // A null tenant passes, since checkTenant calls checkOrg with required false; only a set
        // tenant must match the org pattern.
        ActionRequestValidationException e = MemoryRequests.checkTenant(scope, null);
        // blank() treats null and whitespace-only as empty; query "  " with no image fails, while
        // a blank query with an image set passes.
        if (MemoryRequests.blank(query) && MemoryRequests.blank(image)) {
            e = ActionRequestValidationException.addValidationError("recall requires a non-blank [query] or an [image]", e);
        }
        if (k < 1) {
            e = ActionRequestValidationException.addValidationError("[k] must be a positive integer", e);
        }
        // Written as !(x >= 0) rather than x < 0 so NaN is also rejected, since NaN >= 0 is false;
        // -1.0 fails and 0.0 passes.
        if (decayHalfLifeDays != null && !(decayHalfLifeDays >= 0)) {
            e = ActionRequestValidationException.addValidationError("[decay_half_life_days] must be >= 0 (0 turns decay off)", e);
        }
        // Null when every check passed; otherwise one exception carries all the errors found.
        return e;
    }

    public MemoryScope scope() {
        return scope;
    }

    public String query() {
        return query;
    }

    public int k() {
        return k;
    }

    /** The query image, base64-encoded, or null. */
    public String image() {
        return image;
    }

    public String imageMime() {
        return imageMime;
    }

    /** The per-request decay half-life in days, or null for the configured one. */
    public Double decayHalfLifeDays() {
        return decayHalfLifeDays;
    }
}
