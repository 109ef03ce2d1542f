/*
 * The outcome of a hybrid recall: the fused, decayed hits in rank order.
 */
package io.skylite.memory.model;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.common.io.stream.Writeable;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.List;

/** Recalled memories, best first. Renders {@code {"hits":[{id, memory, ..., "score": s}]}} without vectors. */
public record RecallResult(List<Hit> hits) implements Writeable, ToXContentObject {

    /**
     * Null becomes an empty list; otherwise List.copyOf takes an unmodifiable copy, so later
     * changes to the caller's list don't show here, and a null element throws a
     * NullPointerException at construction.
     */
    public RecallResult {
        hits = hits == null ? List.of() : List.copyOf(hits);
    }

    /**
     * Reads the hits through the Hit stream constructor, in the order writeTo wrote them, so rank
     * order survives the wire.
     */
    public RecallResult(StreamInput in) throws IOException {
        this(in.readList(Hit::new));
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeList(hits);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject().startArray("hits");
        for (Hit hit : hits) {
            builder.startObject();
            // The id key appears only when the memory has one, so an unsaved memory renders
            // without it.
            if (hit.memory().id() != null) {
                builder.field("id", hit.memory().id());
            }
            hit.memory().writeFields(builder, false);
            // The score is written after the memory's own fields, so it is the last key of each
            // hit object.
            builder.field("score", hit.score());
            builder.endObject();
        }
        return builder.endArray().endObject();
    }

    /** One recalled memory with its fused score. */
    public record Hit(MemoryRecord memory, double score) implements Writeable {

        /**
         * Reads the memory first and then the score, the same order writeTo uses; changing one
         * side without the other breaks the stream format.
         */
        public Hit(StreamInput in) throws IOException {
            this(new MemoryRecord(in), in.readDouble());
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            memory.writeTo(out);
            out.writeDouble(score);
        }
    }
}
