/*
 * Request of the re-embed action: move an org's memories from a detached model index into its
 * current model.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionRequestValidationException;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;

import java.io.IOException;

/** Re-embed: the org (required), the model whose index to read (null = every detached one), and whether to drop it. */
public class MemoryReembedRequest extends ActionRequest {

    private final String org;
    private final String fromModel;
    private final boolean dropSource;

    public MemoryReembedRequest(String org, String fromModel, boolean dropSource) {
        this.org = org;
        this.fromModel = fromModel;
        this.dropSource = dropSource;
    }

    public MemoryReembedRequest(StreamInput in) throws IOException {
        super(in);
        this.org = in.readOptionalString();
        this.fromModel = in.readOptionalString();
        this.dropSource = in.readBoolean();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalString(org);
        out.writeOptionalString(fromModel);
        out.writeBoolean(dropSource);
    }

    @Override
    public ActionRequestValidationException validate() {
        return MemoryRequests.checkOrg("org", org, true, null);
    }

    public String org() {
        return org;
    }

    /** The model of the source index, or null for every index of the org not behind its alias. */
    public String fromModel() {
        return fromModel;
    }

    /** Drop each source index once all of it was moved. */
    public boolean dropSource() {
        return dropSource;
    }
}
