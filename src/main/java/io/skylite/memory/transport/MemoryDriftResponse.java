/*
 * Response of the drift check: the signal (verdict, score, named anchors, reason) and the
 * corrective texts.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionResponse;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.memory.drift.DriftSignal;

import java.io.IOException;
import java.util.List;

/**
 * Renders {@code {verdict, drifted, score, anchors, reason?, corrective_texts}}; the corrective texts are
 * the goal/constraint texts of the anchors the signal named, to re-anchor the model with.
 */
public class MemoryDriftResponse extends ActionResponse implements ToXContentObject {

    private final DriftSignal signal;
    private final List<String> correctiveTexts;

    public MemoryDriftResponse(DriftSignal signal, List<String> correctiveTexts) {
        this.signal = signal;
        this.correctiveTexts = correctiveTexts == null ? List.of() : List.copyOf(correctiveTexts);
    }

    public MemoryDriftResponse(StreamInput in) throws IOException {
        super(in);
        this.signal = new DriftSignal(in);
        this.correctiveTexts = in.readStringList();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        signal.writeTo(out);
        out.writeStringCollection(correctiveTexts);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject();
        builder.field("verdict", signal.verdict().toWire());
        builder.field("drifted", signal.drifted());
        builder.field("score", Math.round(signal.score() * 10_000d) / 10_000d);
        builder.array("anchors", signal.anchorIds().toArray(new String[0]));
        if (signal.reason() != null) {
            builder.field("reason", signal.reason());
        }
        builder.array("corrective_texts", correctiveTexts.toArray(new String[0]));
        return builder.endObject();
    }
}
