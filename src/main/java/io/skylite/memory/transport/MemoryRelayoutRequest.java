/*
 * Request of the relayout and relayout status actions: the org whose long-term layout is moved or
 * reported.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionRequestValidationException;
import io.skylite.core.common.io.stream.StreamInput;

import java.io.IOException;

/** Relayout: the org (required). */
public class MemoryRelayoutRequest extends OrgRequest {

    public MemoryRelayoutRequest(String org) {
        super(org);
    }

    public MemoryRelayoutRequest(StreamInput in) throws IOException {
        super(in);
    }

    @Override
    public ActionRequestValidationException validate() {
        return MemoryRequests.checkOrg("org", org(), true, null);
    }
}
