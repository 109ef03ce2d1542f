/*
 * Response of the learn, learn status and learn cancel actions: the job's state as the learn
 * service renders it.
 */
package io.skylite.memory.transport;

import io.skylite.core.common.io.stream.StreamInput;

import java.io.IOException;
import java.util.Map;

/** A learn job's state (job_id, status, windows, totals, calls, changes, ...), rendered verbatim. */
public class MemoryLearnResponse extends MemoryMapResponse {

    public MemoryLearnResponse(Map<String, Object> job) {
        super(job);
    }

    public MemoryLearnResponse(StreamInput in) throws IOException {
        super(in);
    }
}
