/* Request of the org get action: one org, or all orgs when the org is null. */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;

import java.io.IOException;

/** Org get: an org, or null to list all. */
public class MemoryOrgGetRequest extends ActionRequest {

    private final String org;

    public MemoryOrgGetRequest(String org) {
        this.org = org;
    }

    public MemoryOrgGetRequest(StreamInput in) throws IOException {
        super(in);
        this.org = in.readOptionalString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalString(org);
    }

    public String org() {
        return org;
    }
}
