/*
 * Response of the history action: a page of the scope's working-transcript turns.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionResponse;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.memory.model.WorkingRecord;

import java.io.IOException;
import java.util.List;

/** Renders {@code {"turns": [...]}}, each row with its id. */
public class MemoryHistoryResponse extends ActionResponse implements ToXContentObject {

    /**
     * Never null, because the constructor maps null to an empty list and copies anything else into
     * an unmodifiable list.
     */
    private final List<WorkingRecord> turns;

    public MemoryHistoryResponse(List<WorkingRecord> turns) {
        // List.copyOf throws on a null element, so every turn given here must be present.
        this.turns = turns == null ? List.of() : List.copyOf(turns);
    }

    public MemoryHistoryResponse(StreamInput in) throws IOException {
        super(in);
        // Each turn is rebuilt by WorkingRecord's stream constructor, which pairs with writeList
        // in writeTo.
        this.turns = in.readList(WorkingRecord::new);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeList(turns);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        // Each row writes its own public form as one element of the array, so an empty page
        // renders as {"turns": []}.
        builder.startObject().startArray("turns");
        for (WorkingRecord row : turns) {
            row.toPublicXContent(builder);
        }
        return builder.endArray().endObject();
    }
}
