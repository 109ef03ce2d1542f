/*
 * Request of the model get action: the caller's embedding model; the caller comes from the thread
 * context.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.common.io.stream.StreamInput;

import java.io.IOException;

/** Model get; no fields. */
public class MemoryModelGetRequest extends ActionRequest {

    public MemoryModelGetRequest() {}

    public MemoryModelGetRequest(StreamInput in) throws IOException {
        super(in);
    }
}
