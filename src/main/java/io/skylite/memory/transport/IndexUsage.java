/*
 * One index of an org's memory footprint: its name, kind, model (long-term only), document count
 * and store size.
 */
package io.skylite.memory.transport;

import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;

/**
 * An index's footprint. {@code kind} is {@code long_term}, {@code working} or {@code anchors};
 * {@code model} is the model slug of a long-term index, else null.
 */
public record IndexUsage(String index, String kind, String model, long docs, long bytes) implements ToXContentObject {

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
