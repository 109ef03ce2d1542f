/*
 * Request of the org get action: one org, or all orgs when the org is null.
 */
package io.skylite.memory.transport;

import io.skylite.core.common.io.stream.StreamInput;

import java.io.IOException;

/** Org get: an org, or null to list all. */
public class MemoryOrgGetRequest extends OrgRequest {

    public MemoryOrgGetRequest(String org) {
        super(org);
    }

    public MemoryOrgGetRequest(StreamInput in) throws IOException {
        super(in);
    }
}
