/* Stand-in for the host engine's UpdateRequest: partial document, script or upsert on one document. */
package io.skylite.core.action.update;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.DocWriteRequest;
import io.skylite.core.action.WriteRequest;
import io.skylite.core.action.index.IndexRequest;
import io.skylite.core.script.Script;

import java.util.Map;

/** Update a document: merge {@link #doc()} or run {@link #script()}; a missing document takes {@link #upsert()}. */
public class UpdateRequest extends ActionRequest implements DocWriteRequest {
    private final String index;
    private final String id;
    private String doc;
    private Script script;
    private String upsert;

    public UpdateRequest(String index, String id) {
        this.index = index;
        this.id = id;
    }

    @Override
    public String index() {
        return index;
    }

    @Override
    public String id() {
        return id;
    }

    /** The partial document as JSON text, or null. */
    public String doc() {
        return doc;
    }

    public UpdateRequest doc(Map<String, Object> doc) {
        this.doc = IndexRequest.toJson(doc);
        return this;
    }

    public Script script() {
        return script;
    }

    public UpdateRequest script(Script script) {
        this.script = script;
        return this;
    }

    /** The upsert document as JSON text, or null. */
    public String upsert() {
        return upsert;
    }

    public UpdateRequest upsert(Map<String, Object> upsert) {
        this.upsert = IndexRequest.toJson(upsert);
        return this;
    }

    /** Every write is visible at once in the stand-in. */
    public UpdateRequest setRefreshPolicy(WriteRequest.RefreshPolicy policy) {
        return this;
    }
}
