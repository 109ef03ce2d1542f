/*
 * Request of the learn action, built by LearnRequests.parse: a scope, inline documents or an index
 * source to read them from, and the job's profile, id, dry-run, wait and reference-date settings.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionRequestValidationException;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.memory.learn.LearnDocument;
import io.skylite.memory.learn.LearnSource;
import io.skylite.memory.model.MemoryScope;

import java.io.IOException;
import java.util.List;

/** Learn: exactly one of documents and source; the other fields are optional (checked by the parser). */
public class MemoryLearnRequest extends ActionRequest {

    private final MemoryScope scope;
    private final List<LearnDocument> documents;
    private final LearnSource source;
    private final String profile;
    private final String jobId;
    private final boolean dryRun;
    private final boolean waitForCompletion;
    private final String referenceDate;

    public MemoryLearnRequest(MemoryScope scope, List<LearnDocument> documents, LearnSource source, String profile,
                              String jobId, boolean dryRun, boolean waitForCompletion, String referenceDate) {
        this.scope = scope;
        this.documents = documents == null ? null : List.copyOf(documents);
        this.source = source;
        this.profile = profile;
        this.jobId = jobId;
        this.dryRun = dryRun;
        this.waitForCompletion = waitForCompletion;
        this.referenceDate = referenceDate;
    }

    public MemoryLearnRequest(StreamInput in) throws IOException {
        super(in);
        this.scope = in.readOptionalWriteable(MemoryScope::new);
        this.documents = in.readBoolean() ? in.readList(LearnDocument::new) : null;
        this.source = in.readOptionalWriteable(LearnSource::new);
        this.profile = in.readOptionalString();
        this.jobId = in.readOptionalString();
        this.dryRun = in.readBoolean();
        this.waitForCompletion = in.readBoolean();
        this.referenceDate = in.readOptionalString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalWriteable(scope);
        out.writeBoolean(documents != null);
        if (documents != null) {
            out.writeList(documents);
        }
        out.writeOptionalWriteable(source);
        out.writeOptionalString(profile);
        out.writeOptionalString(jobId);
        out.writeBoolean(dryRun);
        out.writeBoolean(waitForCompletion);
        out.writeOptionalString(referenceDate);
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException e = MemoryRequests.checkTenant(scope, null);
        if ((documents == null) == (source == null)) {
            e = ActionRequestValidationException.addValidationError("learn requires exactly one of [documents] and [source]", e);
        }
        return e;
    }

    public MemoryScope scope() {
        return scope;
    }

    /** The inline documents, or null when a source is read. */
    public List<LearnDocument> documents() {
        return documents;
    }

    /** The index source to read documents from, or null for inline documents. */
    public LearnSource source() {
        return source;
    }

    /** The profile asked for ({@code neutral} or the caller's org), or null for the org's own. */
    public String profile() {
        return profile;
    }

    /** The job id to start or resume, or null for a generated one. */
    public String jobId() {
        return jobId;
    }

    public boolean dryRun() {
        return dryRun;
    }

    public boolean waitForCompletion() {
        return waitForCompletion;
    }

    /** The day windows are judged against ({@code YYYY-MM-DD}), or null for today. */
    public String referenceDate() {
        return referenceDate;
    }
}
