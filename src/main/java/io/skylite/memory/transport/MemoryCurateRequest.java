/*
 * Request of the curate action. Exchange mode: one user/assistant exchange, with optional caller ops
 * that replace the model's proposals. Facts mode: a batch of facts to merge into what the scope holds.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionRequestValidationException;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.memory.curate.CurateOp;
import io.skylite.memory.curate.Exchange;
import io.skylite.memory.model.MemoryScope;

import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

/** Curate: an exchange or facts is required; ops and facts stay null when absent (null and empty differ). */
public class MemoryCurateRequest extends ActionRequest {

    /** A provenance label for memories added from facts. */
    public static final Pattern SOURCE_PATTERN = Pattern.compile("^[a-z][a-z0-9_-]{0,31}$");

    private final MemoryScope scope;
    private final Exchange exchange;
    private final List<CurateOp> ops;
    private final List<CurateOp> facts;
    private final String model;
    private final boolean dryRun;
    private final boolean older;
    private final String source;

    public MemoryCurateRequest(MemoryScope scope, Exchange exchange, List<CurateOp> ops, List<CurateOp> facts,
                               String model, boolean dryRun, boolean older, String source) {
        this.scope = scope;
        this.exchange = exchange;
        this.ops = ops == null ? null : List.copyOf(ops);
        this.facts = facts == null ? null : List.copyOf(facts);
        this.model = model;
        this.dryRun = dryRun;
        this.older = older;
        this.source = source;
    }

    public MemoryCurateRequest(StreamInput in) throws IOException {
        super(in);
        this.scope = in.readOptionalWriteable(MemoryScope::new);
        this.exchange = in.readOptionalWriteable(Exchange::new);
        this.ops = in.readBoolean() ? in.readList(CurateOp::new) : null;
        this.facts = in.readBoolean() ? in.readList(CurateOp::new) : null;
        this.model = in.readOptionalString();
        this.dryRun = in.readBoolean();
        this.older = in.readBoolean();
        this.source = in.readOptionalString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalWriteable(scope);
        out.writeOptionalWriteable(exchange);
        writeOptionalList(out, ops);
        writeOptionalList(out, facts);
        out.writeOptionalString(model);
        out.writeBoolean(dryRun);
        out.writeBoolean(older);
        out.writeOptionalString(source);
    }

    private static void writeOptionalList(StreamOutput out, List<CurateOp> list) throws IOException {
        out.writeBoolean(list != null);
        if (list != null) {
            out.writeList(list);
        }
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException e = MemoryRequests.checkTenant(scope, null);
        if (exchange == null && facts == null) {
            e = ActionRequestValidationException.addValidationError("curate requires an [exchange] or [facts]", e);
        }
        if (source != null && SOURCE_PATTERN.matcher(source).matches() == false) {
            e = ActionRequestValidationException.addValidationError("[source] must match " + SOURCE_PATTERN.pattern(), e);
        }
        return e;
    }

    public MemoryScope scope() {
        return scope;
    }

    /** The exchange to curate from, or null in facts mode. */
    public Exchange exchange() {
        return exchange;
    }

    /** The caller's own ops, or null when the model (or facts) should decide. */
    public List<CurateOp> ops() {
        return ops;
    }

    /** The facts to merge, or null in exchange mode. */
    public List<CurateOp> facts() {
        return facts;
    }

    /** The model the caller expects, or null for the configured one. */
    public String model() {
        return model;
    }

    public boolean dryRun() {
        return dryRun;
    }

    /** True when the input is older than what the scope holds (held memories win). */
    public boolean older() {
        return older;
    }

    /** The provenance label for memories added from facts, or null for the profile's. */
    public String source() {
        return source;
    }
}
