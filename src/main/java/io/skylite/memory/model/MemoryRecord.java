/*
 * One long-term memory: its text, scope, fact type, pin, tags, salience, lineage, timestamps and
 * (once encoded) its embedding with the model that made it. toXContent writes the stored document
 * that MemoryStore indexes and queries (memory, fact_type, pinned, tags.<k>, created_time,
 * last_used_time, memory_embedding, the scope fields); fromSource reads it back.
 */
package io.skylite.memory.model;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.common.io.stream.Writeable;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.Map;

/** A long-term memory. Times are kept to the millisecond, as stored. */
public record MemoryRecord(
    String id,
    MemoryScope scope,
    String memory,
    FactType factType,
    boolean pinned,
    Map<String, String> tags,
    float salience,
    List<String> sourceIds,
    Instant createdTime,
    Instant lastUsedTime,
    float[] embedding,
    String modelId,
    int dimension
) implements Writeable, ToXContentObject {

    /**
     * These are the keys of the stored document. writeFields writes them and fromSource reads
     * them, so renaming one makes existing documents read back with that field unset.
     */
    public static final String MEMORY = "memory";
    public static final String FACT_TYPE = "fact_type";
    public static final String PINNED = "pinned";
    public static final String TAGS = "tags";
    public static final String SALIENCE = "salience";
    public static final String SOURCE_IDS = "source_ids";
    public static final String CREATED_TIME = "created_time";
    public static final String LAST_USED_TIME = "last_used_time";
    public static final String EMBEDDING = "memory_embedding";
    public static final String EMBEDDING_MODEL = "embedding_model";
    public static final String EMBEDDING_DIMENSION = "embedding_dimension";

    /** Null tags and source ids become empty; times are truncated to milliseconds. */
    public MemoryRecord {
        tags = Sources.copy(tags);
        // List.copyOf makes an immutable copy, so later changes to the caller's list do not reach
        // the record. A null element in the list throws NullPointerException here.
        sourceIds = sourceIds == null ? List.of() : List.copyOf(sourceIds);
        createdTime = Sources.millis(createdTime);
        lastUsedTime = Sources.millis(lastUsedTime);
    }

    /**
     * The fields are read in exactly the order writeTo writes them. The embedding is read only
     * when its presence flag is true.
     */
    public MemoryRecord(StreamInput in) throws IOException {
        this(in.readOptionalString(), in.readOptionalWriteable(MemoryScope::new), in.readOptionalString(),
            Sources.readEnum(in, FactType.class), in.readBoolean(), in.readMapOfStrings(),
            in.readFloat(), in.readStringList(), Sources.readInstant(in), Sources.readInstant(in),
            in.readBoolean() ? in.readFloatArray() : null, in.readOptionalString(), in.readVInt());
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeOptionalString(id);
        out.writeOptionalWriteable(scope);
        out.writeOptionalString(memory);
        Sources.writeEnum(out, factType);
        out.writeBoolean(pinned);
        out.writeMapOfStrings(tags);
        out.writeFloat(salience);
        out.writeStringCollection(sourceIds);
        Sources.writeInstant(out, createdTime);
        Sources.writeInstant(out, lastUsedTime);
        // The presence flag comes before the optional float array so that the reading constructor
        // knows whether an array follows.
        out.writeBoolean(embedding != null);
        if (embedding != null) {
            out.writeFloatArray(embedding);
        }
        out.writeOptionalString(modelId);
        out.writeVInt(dimension);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** A builder preset with this record's values. */
    public Builder toBuilder() {
        // toBuilder carries all thirteen fields over. The embedding array is passed by reference
        // rather than copied, so the new record shares it with this one.
        return new Builder().id(id).scope(scope).memory(memory).factType(factType).pinned(pinned).tags(tags)
            .salience(salience).sourceIds(sourceIds).createdTime(createdTime).lastUsedTime(lastUsedTime)
            .embedding(embedding).modelId(modelId).dimension(dimension);
    }

    /** This record with its embedding set and pinned to the model that made it. */
    public MemoryRecord withEmbedding(float[] vector, String embeddingModel, int embeddingDimension) {
        // Building through toBuilder keeps every other field. The new record passes through the
        // canonical constructor again, so tags and times are normalised the same way.
        return toBuilder().embedding(vector).modelId(embeddingModel).dimension(embeddingDimension).build();
    }

    /** The stored document (with the embedding when set). */
    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject();
        // The stored form includes the vector so that the memory_embedding field can be indexed
        // and searched.
        writeFields(builder, true);
        return builder.endObject();
    }

    /** The record as a response object: the id and the stored fields without the embedding. */
    public XContentBuilder toPublicXContent(XContentBuilder builder) throws IOException {
        builder.startObject();
        Sources.field(builder, "id", id);
        // Response objects add the id, which is not part of the stored fields, and leave out the
        // vector to keep replies small. The model name and dimension still appear.
        writeFields(builder, false);
        return builder.endObject();
    }

    /**
     * Both output forms share this method so their field names stay in step. fact_type is skipped
     * when null, and the dimension only appears when positive. Because of that, fromSource reads
     * an unset dimension back as 0, and an unset fact type goes through Sources.parse with a
     * missing value.
     */
    void writeFields(XContentBuilder b, boolean withEmbedding) throws IOException {
        Sources.scope(b, scope);
        Sources.field(b, MEMORY, memory);
        if (factType != null) {
            b.field(FACT_TYPE, factType.toWire());
        }
        b.field(PINNED, pinned);
        // Tags are written as a nested object, so each tag appears in the document as tags.<k>.
        b.field(TAGS).map(tags);
        b.field(SALIENCE, salience);
        b.field(SOURCE_IDS).value(sourceIds);
        Sources.field(b, CREATED_TIME, createdTime);
        Sources.field(b, LAST_USED_TIME, lastUsedTime);
        if (withEmbedding && embedding != null) {
            b.array(EMBEDDING, embedding);
        }
        Sources.field(b, EMBEDDING_MODEL, modelId);
        if (dimension > 0) {
            b.field(EMBEDDING_DIMENSION, dimension);
        }
    }

    /** Reads a stored document; a missing embedding (excluded from searches) stays null. */
    public static MemoryRecord fromSource(String id, Map<String, Object> src) {
        float[] vector = null;
        // An absent or empty list leaves the vector null. An element that is not a Number fails
        // the cast with ClassCastException.
        if (src.get(EMBEDDING) instanceof List<?> l && !l.isEmpty()) {
            vector = new float[l.size()];
            for (int i = 0; i < vector.length; i++) {
                vector[i] = ((Number) l.get(i)).floatValue();
            }
        }
        // pinned is true only when the stored value is Boolean TRUE. A missing or non-numeric
        // salience reads as 0f, and a missing or non-numeric embedding_dimension reads as 0.
        return new MemoryRecord(id, MemoryScope.fromSource(src), Sources.str(src.get(MEMORY)),
            Sources.parse(src.get(FACT_TYPE), FactType::fromWire),
            Boolean.TRUE.equals(src.get(PINNED)), Sources.stringMap(src.get(TAGS)),
            src.get(SALIENCE) instanceof Number n ? n.floatValue() : 0f, Sources.stringList(src.get(SOURCE_IDS)),
            Sources.instant(src.get(CREATED_TIME)), Sources.instant(src.get(LAST_USED_TIME)), vector,
            Sources.str(src.get(EMBEDDING_MODEL)),
            src.get(EMBEDDING_DIMENSION) instanceof Number d ? d.intValue() : 0);
    }

    /** Builds a record; unset values are null, false or zero. */
    public static final class Builder {
        private String id;
        private MemoryScope scope;
        private String memory;
        private FactType factType;
        private boolean pinned;
        private Map<String, String> tags;
        private float salience;
        private List<String> sourceIds;
        private Instant createdTime;
        private Instant lastUsedTime;
        private float[] embedding;
        private String modelId;
        private int dimension;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder scope(MemoryScope scope) {
            this.scope = scope;
            return this;
        }

        public Builder memory(String memory) {
            this.memory = memory;
            return this;
        }

        public Builder factType(FactType factType) {
            this.factType = factType;
            return this;
        }

        public Builder pinned(boolean pinned) {
            this.pinned = pinned;
            return this;
        }

        public Builder tags(Map<String, String> tags) {
            this.tags = tags;
            return this;
        }

        public Builder salience(float salience) {
            this.salience = salience;
            return this;
        }

        public Builder sourceIds(List<String> sourceIds) {
            this.sourceIds = sourceIds;
            return this;
        }

        public Builder createdTime(Instant createdTime) {
            this.createdTime = createdTime;
            return this;
        }

        public Builder lastUsedTime(Instant lastUsedTime) {
            this.lastUsedTime = lastUsedTime;
            return this;
        }

        public Builder embedding(float[] embedding) {
            this.embedding = embedding;
            return this;
        }

        public Builder modelId(String modelId) {
            this.modelId = modelId;
            return this;
        }

        public Builder dimension(int dimension) {
            this.dimension = dimension;
            return this;
        }

        /**
         * Building goes through the canonical constructor, so unset tags and source ids become
         * empty and the times are truncated to milliseconds.
         */
        public MemoryRecord build() {
            return new MemoryRecord(id, scope, memory, factType, pinned, tags, salience, sourceIds, createdTime,
                lastUsedTime, embedding, modelId, dimension);
        }
    }
}
