/*
 * Base of the requests that name one org (or, where null is allowed, every org).
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;

import java.io.IOException;

/** An org; a subclass adds its checks. */
public abstract class OrgRequest extends ActionRequest {

    private final String org;

    protected OrgRequest(String org) {
        this.org = org;
    }

    protected OrgRequest(StreamInput in) throws IOException {
        super(in);
        this.org = in.readOptionalString();
    }

    public String org() {
        return org;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalString(org);
    }
}
