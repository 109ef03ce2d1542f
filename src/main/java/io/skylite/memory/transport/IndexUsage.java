/* One index of an org's memory footprint: its name, kind, model (long-term only), document count and store size. */
package io.skylite.memory.transport;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.common.io.stream.Writeable;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;

/**
 * An index's footprint. {@code kind} is {@code long_term}, {@code working} or {@code anchors};
 * {@code model} is the model slug of a long-term index, else null.
 */
public record IndexUsage(String index, String kind, String model, long docs, long bytes) implements Writeable, ToXContentObject {

    public IndexUsage(StreamInput in) throws IOException {
        this(in.readString(), in.readOptionalString(), in.readOptionalString(), in.readLong(), in.readLong());
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(index);
        out.writeOptionalString(kind);
        out.writeOptionalString(model);
        out.writeLong(docs);
        out.writeLong(bytes);
    }

    /** Renders {@code {index, kind, model?, docs, bytes}} (model left out when null). */
    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject().field("index", index).field("kind", kind);
        if (model != null) {
            builder.field("model", model);
        }
        return builder.field("docs", docs).field("bytes", bytes).endObject();
    }
}
