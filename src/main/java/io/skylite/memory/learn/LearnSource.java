/*
 * Where a learn job reads its documents when the request names an index instead of giving them
 * inline: the index, an optional id list and query, the field names to map into a LearnDocument,
 * and how many hits to read. describe() is what the job record shows of it.
 */
package io.skylite.memory.learn;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.common.io.stream.Writeable;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A source index spec; facts/observations fields are null unless named. */
public record LearnSource(String index, List<String> ids, Map<String, Object> query, String textField,
                          String titleField, String fromField, String dateField, String mimeField,
                          String factsField, String observationsField, Integer size) implements Writeable {

    @SuppressWarnings("unchecked")
    public LearnSource(StreamInput in) throws IOException {
        this(in.readString(), (List<String>) in.readGenericValue(), (Map<String, Object>) in.readGenericValue(),
            in.readOptionalString(), in.readOptionalString(), in.readOptionalString(), in.readOptionalString(),
            in.readOptionalString(), in.readOptionalString(), in.readOptionalString(), in.readOptionalInt());
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(index);
        out.writeGenericValue(ids);
        out.writeGenericValue(query);
        out.writeOptionalString(textField);
        out.writeOptionalString(titleField);
        out.writeOptionalString(fromField);
        out.writeOptionalString(dateField);
        out.writeOptionalString(mimeField);
        out.writeOptionalString(factsField);
        out.writeOptionalString(observationsField);
        out.writeOptionalInt(size);
    }

    /** The source as the job record shows it: the index, how it is narrowed and the fields it maps. */
    public Map<String, Object> describe() {
        final Map<String, Object> m = new LinkedHashMap<>();
        m.put("index", index);
        if (ids != null) {
            m.put("ids", ids.size());
        }
        if (query != null) {
            m.put("query", query);
        }
        final String[][] fields = { { "text_field", textField }, { "title_field", titleField },
            { "from_field", fromField }, { "date_field", dateField }, { "mime_field", mimeField },
            { "facts_field", factsField }, { "observations_field", observationsField } };
        for (String[] f : fields) {
            if (f[1] != null) {
                m.put(f[0], f[1]);
            }
        }
        if (size != null) {
            m.put("size", size);
        }
        return m;
    }
}
