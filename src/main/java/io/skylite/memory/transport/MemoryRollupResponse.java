/*
 * Response of the rollup action: the summary written, its text, how many sources were deleted, and
 * their ids.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionResponse;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.List;

/**
 * Renders {@code {rolled_up, summary_id, summary, deleted, source_ids}}; with too few aged memories nothing is
 * rolled up: {@code rolled_up} is false and the summary fields are null.
 */
public class MemoryRollupResponse extends ActionResponse implements ToXContentObject {

    private final String summaryId;
    private final String summaryText;
    private final long deleted;
    private final List<String> sourceIds;

    public MemoryRollupResponse(String summaryId, String summaryText, long deleted, List<String> sourceIds) {
        this.summaryId = summaryId;
        this.summaryText = summaryText;
        this.deleted = deleted;
        this.sourceIds = sourceIds == null ? List.of() : List.copyOf(sourceIds);
    }

    public MemoryRollupResponse(StreamInput in) throws IOException {
        super(in);
        this.summaryId = in.readOptionalString();
        this.summaryText = in.readOptionalString();
        this.deleted = in.readLong();
        this.sourceIds = in.readStringList();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalString(summaryId);
        out.writeOptionalString(summaryText);
        out.writeLong(deleted);
        out.writeStringCollection(sourceIds);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        return builder.startObject()
            .field("rolled_up", summaryId != null)
            .field("summary_id", summaryId)
            .field("summary", summaryText)
            .field("deleted", deleted)
            .array("source_ids", sourceIds.toArray(new String[0]))
            .endObject();
    }
}
