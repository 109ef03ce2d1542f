/*
 * One conversational exchange handed to curation: what the user said and what the assistant
 * answered.
 */
package io.skylite.memory.curate;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.common.io.stream.Writeable;

import java.io.IOException;

/** The latest exchange; either side may be null. Only the user's words can change a pinned memory. */
public record Exchange(String user, String assistant) implements Writeable {

    public Exchange(StreamInput in) throws IOException {
        this(in.readOptionalString(), in.readOptionalString());
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeOptionalString(user);
        out.writeOptionalString(assistant);
    }
}
