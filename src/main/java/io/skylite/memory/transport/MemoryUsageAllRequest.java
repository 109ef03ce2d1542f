/*
 * Request of the per-org usage action: one org's usage, or every org's when the org is null.
 */
package io.skylite.memory.transport;

import io.skylite.core.common.io.stream.StreamInput;

import java.io.IOException;

/** Usage per org: an org, or null for all orgs. */
public class MemoryUsageAllRequest extends OrgRequest {

    public MemoryUsageAllRequest(String org) {
        super(org);
    }

    public MemoryUsageAllRequest(StreamInput in) throws IOException {
        super(in);
    }
}
