/*
 * Request of the remember action: one memory for a scope, as text and/or a base64 image, with its
 * classification, pin, tags, lineage to a working turn, and whether to distil facts from it.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionRequestValidationException;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.memory.model.ExtractionStrategy;
import io.skylite.memory.model.FactType;
import io.skylite.memory.model.MemoryScope;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/** Remember: content or image is required; the rest is optional. */
public class MemoryRememberRequest extends ActionRequest {

    /**
     * May be null; validate() checks the tenant only when a scope is present.
     */
    private final MemoryScope scope;
    private final String content;
    private final String role;
    /**
     * Null when unset; on the wire it travels as its enum name.
     */
    private final FactType factType;
    private final boolean pinned;
    /**
     * Never null: a null argument becomes an empty map, and a non-null map is stored by reference,
     * not copied.
     */
    private final Map<String, String> tags;
    private final String image;
    private final String imageMime;
    private final String parentId;
    private final Integer traceNumber;
    private final boolean infer;
    /**
     * Never null; an empty list means the default strategies.
     */
    private final List<ExtractionStrategy> strategies;

    /** The full (REST) form; {@code image} is base64, {@code strategies} null means the defaults. */
    public MemoryRememberRequest(MemoryScope scope, String content, String role, FactType factType, boolean pinned,
                                 Map<String, String> tags, String image, String imageMime, String parentId,
                                 Integer traceNumber, boolean infer, List<ExtractionStrategy> strategies) {
        this.scope = scope;
        this.content = content;
        this.role = role;
        this.factType = factType;
        this.pinned = pinned;
        this.tags = tags == null ? Map.of() : tags;
        this.image = image;
        this.imageMime = imageMime;
        this.parentId = parentId;
        this.traceNumber = traceNumber;
        this.infer = infer;
        // List.copyOf makes an unmodifiable snapshot and throws NullPointerException on a null
        // element.
        this.strategies = strategies == null ? List.of() : List.copyOf(strategies);
    }

    /** The tool form: text only, no lineage, no distillation. */
    public MemoryRememberRequest(MemoryScope scope, String content, String role, FactType factType, boolean pinned,
                                 Map<String, String> tags) {
        // Passing null for strategies yields the empty list, so this form always falls back to the
        // default strategies, with no image and no lineage.
        this(scope, content, role, factType, pinned, tags, null, null, null, null, false, null);
    }

    /**
     * Fields are read in the order writeTo writes them; the two methods must stay in step.
     */
    public MemoryRememberRequest(StreamInput in) throws IOException {
        super(in);
        this.scope = in.readOptionalWriteable(MemoryScope::new);
        this.content = in.readOptionalString();
        this.role = in.readOptionalString();
        // The fact type arrives as a name; FactType.valueOf throws IllegalArgumentException for a
        // name the receiving side does not know, so both sides need the same constants.
        String type = in.readOptionalString();
        this.factType = type == null ? null : FactType.valueOf(type);
        this.pinned = in.readBoolean();
        this.tags = in.readMapOfStrings();
        this.image = in.readOptionalString();
        this.imageMime = in.readOptionalString();
        this.parentId = in.readOptionalString();
        this.traceNumber = in.readOptionalInt();
        this.infer = in.readBoolean();
        this.strategies = in.readList(i -> ExtractionStrategy.valueOf(i.readString()));
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalWriteable(scope);
        out.writeOptionalString(content);
        out.writeOptionalString(role);
        // A null factType is sent as an absent string, which the reader turns back into null.
        out.writeOptionalString(factType == null ? null : factType.name());
        out.writeBoolean(pinned);
        // Safe to write without a null check because both constructors guarantee a non-null map.
        out.writeMapOfStrings(tags);
        out.writeOptionalString(image);
        out.writeOptionalString(imageMime);
        out.writeOptionalString(parentId);
        out.writeOptionalInt(traceNumber);
        out.writeBoolean(infer);
        out.writeCollection(strategies, (o, s) -> o.writeString(s.name()));
    }

    @Override
    public ActionRequestValidationException validate() {
        // Only the tenant, when present, is checked against the org pattern; role, tags and
        // lineage are not validated.
        ActionRequestValidationException e = MemoryRequests.checkTenant(scope, null);
        // blank() treats null and whitespace-only alike; content null with image "" fails, while
        // content "hi" with no image passes.
        if (MemoryRequests.blank(content) && MemoryRequests.blank(image)) {
            e = ActionRequestValidationException.addValidationError("remember requires a non-blank [content] or an [image]", e);
        }
        return e;
    }

    public MemoryScope scope() {
        return scope;
    }

    public String content() {
        return content;
    }

    public String role() {
        return role;
    }

    public FactType factType() {
        return factType;
    }

    public boolean pinned() {
        return pinned;
    }

    public Map<String, String> tags() {
        return tags;
    }

    /** The image, base64-encoded, or null. */
    public String image() {
        return image;
    }

    public String imageMime() {
        return imageMime;
    }

    public String parentId() {
        return parentId;
    }

    public Integer traceNumber() {
        return traceNumber;
    }

    public boolean infer() {
        return infer;
    }

    /** The distillation strategies; empty means the defaults. */
    public List<ExtractionStrategy> strategies() {
        return strategies;
    }
}
