/*
 * Request of the conversation backfill action: copy the older single-index conversations and
 * messages into per-org indices.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionRequestValidationException;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;

import java.io.IOException;

/** Backfill: the org for rows that carry none (null = the default org), and whether to drop the old indices after. */
public class MemoryConversationBackfillRequest extends ActionRequest {

    private final String defaultOrg;
    private final boolean dropSource;

    public MemoryConversationBackfillRequest(String defaultOrg, boolean dropSource) {
        this.defaultOrg = defaultOrg;
        this.dropSource = dropSource;
    }

    public MemoryConversationBackfillRequest(StreamInput in) throws IOException {
        super(in);
        this.defaultOrg = in.readOptionalString();
        this.dropSource = in.readBoolean();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalString(defaultOrg);
        out.writeBoolean(dropSource);
    }

    @Override
    public ActionRequestValidationException validate() {
        return MemoryRequests.checkOrg("default_org", defaultOrg, false, null);
    }

    public String defaultOrg() {
        return defaultOrg;
    }

    /** Drop the old indices once every row was copied. */
    public boolean dropSource() {
        return dropSource;
    }
}
