/*
 * Request of the stats action: the node's memory configuration; it carries nothing.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.common.io.stream.StreamInput;

import java.io.IOException;

/** Stats; no fields. */
public class MemoryStatsRequest extends ActionRequest {

    public MemoryStatsRequest() {}

    public MemoryStatsRequest(StreamInput in) throws IOException {
        super(in);
    }
}
