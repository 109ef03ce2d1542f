/*
 * Request to create a conversation: scope, name, application type and additional info.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.memory.model.MemoryScope;

import java.io.IOException;
import java.util.Map;

/** Creates a conversation; its id is generated. */
public class ConversationCreateRequest extends ActionRequest {

    /**
     * The scope may be null: it travels as an optional writeable, and this class does not check
     * it.
     */
    private final MemoryScope scope;
    private final String name;
    private final String applicationType;
    private final Map<String, String> additionalInfo;

    public ConversationCreateRequest(MemoryScope scope, String name, String applicationType,
                                     Map<String, String> additionalInfo) {
        this.scope = scope;
        this.name = name;
        this.applicationType = applicationType;
        // Null becomes an empty map so writeTo can pass it to writeMapOfStrings without a check; a
        // non-null map is kept as passed, not copied, so the caller's later changes show through
        // additionalInfo().
        this.additionalInfo = additionalInfo == null ? Map.of() : additionalInfo;
    }

    public ConversationCreateRequest(StreamInput in) throws IOException {
        // The parent's fields come first, then the four fields in exactly the order writeTo writes
        // them; a field added or moved on one side must be matched on the other.
        super(in);
        this.scope = in.readOptionalWriteable(MemoryScope::new);
        this.name = in.readOptionalString();
        this.applicationType = in.readOptionalString();
        this.additionalInfo = in.readMapOfStrings();
    }

    public MemoryScope scope() {
        return scope;
    }

    public String name() {
        return name;
    }

    public String applicationType() {
        return applicationType;
    }

    public Map<String, String> additionalInfo() {
        return additionalInfo;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        // The parent must write first, since the stream constructor calls super(in) before reading
        // this class's fields.
        super.writeTo(out);
        out.writeOptionalWriteable(scope);
        out.writeOptionalString(name);
        out.writeOptionalString(applicationType);
        out.writeMapOfStrings(additionalInfo);
    }
}
