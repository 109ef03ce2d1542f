/*
 * A response that is one JSON object given as a map (strings, numbers, booleans, lists and maps, nested).
 * It serves the actions whose answer has no type of its own: stats, usage, re-embed, backfill and the
 * curate profile; the learn and relayout responses build on it.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionResponse;
import io.skylite.core.common.Strings;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.xcontent.MediaTypeRegistry;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Renders its map as the response object, keys in the map's order. */
public class MemoryMapResponse extends ActionResponse implements ToXContentObject {

    private final Map<String, Object> body;

    public MemoryMapResponse(Map<String, Object> body) {
        this.body = body == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(body));
    }

    public MemoryMapResponse(StreamInput in) throws IOException {
        super(in);
        this.body = Collections.unmodifiableMap(in.readMap());
    }

    /** A value that renders a whole object, as a map of its JSON (to carry typed results in this response). */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> rendered(ToXContent value) throws IOException {
        try (XContentBuilder builder = MediaTypeRegistry.JSON.contentBuilder()) {
            value.toXContent(builder, ToXContent.EMPTY_PARAMS);
            return Strings.fromJson(builder.toString(), Map.class);
        }
    }

    /** The rendered object. */
    public Map<String, Object> body() {
        return body;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeMap(body);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        return builder.map(body);
    }
}
