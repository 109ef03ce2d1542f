/*
 * Request of the curate profile get and put actions: an org, and for put a raw profile body or a
 * reset.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionRequestValidationException;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;

import java.io.IOException;

/** Curate profile: org (null on a bare get = the caller's org), the raw JSON body for a put, reset for a delete. */
public class MemoryCurateProfileRequest extends ActionRequest {

    private final String org;
    private final String body;
    private final boolean reset;

    public MemoryCurateProfileRequest(String org, String body, boolean reset) {
        this.org = org;
        this.body = body;
        this.reset = reset;
    }

    public MemoryCurateProfileRequest(StreamInput in) throws IOException {
        super(in);
        this.org = in.readOptionalString();
        this.body = in.readOptionalString();
        this.reset = in.readBoolean();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalString(org);
        out.writeOptionalString(body);
        out.writeBoolean(reset);
    }

    @Override
    public ActionRequestValidationException validate() {
        return MemoryRequests.checkOrg("org", org, body != null || reset, null);
    }

    public String org() {
        return org;
    }

    /** The raw profile JSON to store, or null. */
    public String body() {
        return body;
    }

    /** True to drop the org's profile (back to neutral). */
    public boolean reset() {
        return reset;
    }
}
