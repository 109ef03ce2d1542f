/* Request of the per-org usage action: one org's usage, or every org's when the org is null. */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;

import java.io.IOException;

/** Usage per org: an org, or null for all orgs. */
public class MemoryUsageAllRequest extends ActionRequest {

    private final String org;

    public MemoryUsageAllRequest(String org) {
        this.org = org;
    }

    public MemoryUsageAllRequest(StreamInput in) throws IOException {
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
