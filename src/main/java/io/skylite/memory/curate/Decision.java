/*
 * The ruling on one proposed curation operation: the op to apply (or none, when refused) and the
 * reason codes.
 */
package io.skylite.memory.curate;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.common.io.stream.Writeable;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * {@code proposed} is the op as proposed (null for a refusal that only explains, e.g. a malformed reply);
 * {@code result} is what is applied, possibly rewritten, and null for a refusal. A refused decision's last
 * code is its refusal.
 */
public record Decision(CurateOp proposed, CurateOp result, List<ReasonCode> codes, String detail)
    implements Writeable, ToXContentObject {

    public Decision {
        codes = codes == null ? List.of() : List.copyOf(codes);
    }

    /** An accepted decision: ACCEPTED first, then the given extra codes. */
    public static Decision accept(CurateOp proposed, CurateOp result, List<ReasonCode> extra, String detail) {
        List<ReasonCode> codes = new ArrayList<>();
        codes.add(ReasonCode.ACCEPTED);
        for (ReasonCode c : extra) {
            if (!codes.contains(c)) {
                codes.add(c);
            }
        }
        return new Decision(proposed, result, codes, detail);
    }

    /** A refusal: the given codes followed by the refusal code, with no result. */
    public static Decision refuse(CurateOp proposed, List<ReasonCode> codes, ReasonCode refusal, String detail) {
        List<ReasonCode> all = new ArrayList<>(codes);
        all.add(refusal);
        return new Decision(proposed, null, all, detail);
    }

    /** True when there is an op to apply. */
    public boolean accepted() {
        return result != null;
    }

    /** The refusal code of a refused decision (its last code); null when accepted. */
    public ReasonCode refusal() {
        if (accepted()) {
            return null;
        }
        return codes.isEmpty() ? ReasonCode.MALFORMED : codes.get(codes.size() - 1);
    }

    public Decision(StreamInput in) throws IOException {
        this(in.readOptionalWriteable(CurateOp::new), in.readOptionalWriteable(CurateOp::new),
            in.readStringList().stream().map(ReasonCode::fromWire).toList(), in.readOptionalString());
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeOptionalWriteable(proposed);
        out.writeOptionalWriteable(result);
        out.writeStringCollection(codes.stream().map(ReasonCode::toWire).toList());
        out.writeOptionalString(detail);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject();
        builder.field("accepted", accepted());
        if (proposed != null) {
            builder.field("proposed", proposed);
        }
        if (result != null) {
            builder.field("result", result);
        }
        builder.field("codes", codes.stream().map(ReasonCode::toWire).toList());
        if (!accepted()) {
            builder.field("refusal", refusal().toWire());
        }
        if (detail != null) {
            builder.field("detail", detail);
        }
        return builder.endObject();
    }
}
