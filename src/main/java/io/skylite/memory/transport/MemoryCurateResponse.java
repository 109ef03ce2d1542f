/*
 * Response of the curate action: how the pass ran (mode, profile, via, model, dry run), what it held,
 * every decision with its reason codes, the changes applied, whether it completed, and a note.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionResponse;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.memory.curate.AppliedChange;
import io.skylite.memory.curate.Decision;

import java.io.IOException;
import java.util.List;

/** Renders {@code {mode, profile, via, model, dry_run, held, decisions, applied, refused, complete, note?}}. */
public class MemoryCurateResponse extends ActionResponse implements ToXContentObject {

    private final String mode;
    private final String profile;
    private final String via;
    private final String model;
    private final boolean dryRun;
    private final int held;
    private final List<Decision> decisions;
    private final List<AppliedChange> applied;
    private final boolean complete;
    private final String error;

    public MemoryCurateResponse(String mode, String profile, String via, String model, boolean dryRun, int held,
                                List<Decision> decisions, List<AppliedChange> applied, boolean complete, String error) {
        this.mode = mode;
        this.profile = profile;
        this.via = via;
        this.model = model;
        this.dryRun = dryRun;
        this.held = held;
        this.decisions = decisions == null ? List.of() : List.copyOf(decisions);
        this.applied = applied == null ? List.of() : List.copyOf(applied);
        this.complete = complete;
        this.error = error;
    }

    public MemoryCurateResponse(StreamInput in) throws IOException {
        super(in);
        this.mode = in.readOptionalString();
        this.profile = in.readOptionalString();
        this.via = in.readOptionalString();
        this.model = in.readOptionalString();
        this.dryRun = in.readBoolean();
        this.held = in.readInt();
        this.decisions = in.readList(Decision::new);
        this.applied = in.readList(AppliedChange::new);
        this.complete = in.readBoolean();
        this.error = in.readOptionalString();
    }

    /** {@code exchange} or {@code facts}. */
    public String mode() {
        return mode;
    }

    /** The profile's name ({@code neutral} or the org). */
    public String profile() {
        return profile;
    }

    /** Who proposed: {@code model}, {@code caller}, {@code rules} or {@code none}. */
    public String via() {
        return via;
    }

    /** The model called, or null when none was. */
    public String model() {
        return model;
    }

    public boolean dryRun() {
        return dryRun;
    }

    /** How many memories the pass held. */
    public int held() {
        return held;
    }

    public List<Decision> decisions() {
        return decisions;
    }

    public List<AppliedChange> applied() {
        return applied;
    }

    /** The decisions that were not accepted. */
    public List<Decision> refused() {
        return decisions.stream().filter(d -> d.accepted() == false).toList();
    }

    /** False when applying stopped part way. */
    public boolean complete() {
        return complete;
    }

    /** Why nothing (or not everything) was done, or null. */
    public String error() {
        return error;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalString(mode);
        out.writeOptionalString(profile);
        out.writeOptionalString(via);
        out.writeOptionalString(model);
        out.writeBoolean(dryRun);
        out.writeInt(held);
        out.writeList(decisions);
        out.writeList(applied);
        out.writeBoolean(complete);
        out.writeOptionalString(error);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject()
            .field("mode", mode)
            .field("profile", profile)
            .field("via", via)
            .field("model", model)
            .field("dry_run", dryRun)
            .field("held", held);
        builder.startArray("decisions");
        for (Decision d : decisions) {
            d.toXContent(builder, params);
        }
        builder.endArray().startArray("applied");
        for (AppliedChange c : applied) {
            c.toXContent(builder, params);
        }
        builder.endArray()
            .field("refused", refused().size())
            .field("complete", complete);
        if (error != null) {
            builder.field("note", error);
        }
        return builder.endObject();
    }
}
