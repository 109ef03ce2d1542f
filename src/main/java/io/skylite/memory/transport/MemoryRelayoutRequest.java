/* Request of the relayout and relayout status actions: the org whose long-term layout is moved or reported. */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionRequestValidationException;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;

import java.io.IOException;

/** Relayout: the org (required). */
public class MemoryRelayoutRequest extends ActionRequest {

    private final String org;

    public MemoryRelayoutRequest(String org) {
        this.org = org;
    }

    public MemoryRelayoutRequest(StreamInput in) throws IOException {
        super(in);
        this.org = in.readOptionalString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalString(org);
    }

    @Override
    public ActionRequestValidationException validate() {
        return MemoryRequests.checkOrg("org", org, true, null);
    }

    public String org() {
        return org;
    }
}
