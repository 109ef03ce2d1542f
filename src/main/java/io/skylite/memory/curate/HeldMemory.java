/*
 * A held long-term memory as curation sees it: id, text, kind and the provenance tags curation
 * writes.
 */
package io.skylite.memory.curate;

import io.skylite.memory.model.MemoryRecord;
import io.skylite.memory.model.MemoryScope;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * One memory a curation pass may act on. {@code kind}, {@code source}, {@code topic} and {@code evidence}
 * come from the record's tags of those names; {@code pinned} is the record's flag or its "pinned" tag.
 */
public record HeldMemory(String id, String text, String kind, Map<String, String> tags, String source, String topic,
                         Set<String> evidence, boolean pinned, MemoryScope scope, Instant createdTime) {

    public HeldMemory {
        tags = tags == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(tags));
        evidence = evidence == null ? Set.of() : Set.copyOf(evidence);
    }

    /**
     * Reads a record. The kind is its "kind" tag (spelled as the profile spells it), else its fact type when
     * that is one of the profile's kinds, else the raw tag value (null when there is none).
     */
    public static HeldMemory from(MemoryRecord r, CurateProfile p) {
        Map<String, String> tags = r.tags() == null ? Map.of() : r.tags();
        String tagged = tags.get("kind");
        String kind = p.kindOf(tagged);
        if (kind == null && tagged == null && r.factType() != null) {
            kind = p.kindOf(r.factType().toWire());
        }
        if (kind == null) {
            kind = tagged;
        }
        boolean pinned = r.pinned() || "true".equalsIgnoreCase(tags.get("pinned"));
        return new HeldMemory(r.id(), r.memory(), kind, tags, tags.get("source"), tags.get("topic"),
            Evidence.parse(tags.get(Evidence.TAG)), pinned, r.scope(), r.createdTime());
    }

    /** True when the memory carries one of the profile's hidden tags, which take it out of curation's sight. */
    public boolean hiddenBy(CurateProfile p) {
        for (String key : p.hiddenTags()) {
            if (tags.containsKey(key)) {
                return true;
            }
        }
        return false;
    }
}
