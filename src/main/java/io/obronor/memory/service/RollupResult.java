/* The outcome of one rollup: the summary written (if any), its text, and the sources it replaced. */
package io.obronor.memory.service;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.common.io.stream.Writeable;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.List;

/** A rollup outcome; {@link #none()} when too few memories were old enough. */
public record RollupResult(String summaryId, String summaryText, long deleted, List<String> sourceIds)
    implements Writeable, ToXContentObject {

    public RollupResult {
        sourceIds = sourceIds == null ? List.of() : List.copyOf(sourceIds);
    }

    public RollupResult(StreamInput in) throws IOException {
        this(in.readOptionalString(), in.readOptionalString(), in.readLong(), in.readStringList());
    }

    /** Nothing rolled up: no summary, nothing deleted. */
    public static RollupResult none() {
        return new RollupResult(null, null, 0L, List.of());
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeOptionalString(summaryId);
        out.writeOptionalString(summaryText);
        out.writeLong(deleted);
        out.writeStringCollection(sourceIds);
    }

    /** {@code {summary_id, summary_text, deleted, source_ids}}; the summary fields are null for {@link #none()}. */
    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        return builder.startObject()
            .field("summary_id", summaryId)
            .field("summary_text", summaryText)
            .field("deleted", deleted)
            .field("source_ids", (Object) sourceIds)
            .endObject();
    }
}
