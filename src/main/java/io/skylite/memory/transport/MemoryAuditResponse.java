/*
 * Response of the audit action: a page of the scope's audit records, newest first.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionResponse;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.memory.model.AuditRecord;

import java.io.IOException;
import java.util.List;

/** Renders {@code {"records": [...]}}, each row with its id. */
public class MemoryAuditResponse extends ActionResponse implements ToXContentObject {

    /**
     * Never null after construction, since a null list becomes an empty one.
     */
    private final List<AuditRecord> records;

    /**
     * List.copyOf makes an unmodifiable snapshot, so the caller's later edits don't show; a null
     * row inside the list still throws NullPointerException.
     */
    public MemoryAuditResponse(List<AuditRecord> records) {
        this.records = records == null ? List.of() : List.copyOf(records);
    }

    /**
     * Reads in writeTo's order: the base response fields first, then the row list rebuilt by
     * AuditRecord's stream constructor.
     */
    public MemoryAuditResponse(StreamInput in) throws IOException {
        super(in);
        this.records = in.readList(AuditRecord::new);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeList(records);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        // Rows render in list order, each through its own public form, so no records gives
        // {"records": []}.
        builder.startObject().startArray("records");
        for (AuditRecord row : records) {
            row.toPublicXContent(builder);
        }
        return builder.endArray().endObject();
    }
}
