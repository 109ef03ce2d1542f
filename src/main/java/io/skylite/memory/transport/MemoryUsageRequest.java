/*
 * Request of the usage action: the instance's usage totals; it carries nothing.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.common.io.stream.StreamInput;

import java.io.IOException;

/** Usage; no fields. */
public class MemoryUsageRequest extends ActionRequest {

    public MemoryUsageRequest() {}

    public MemoryUsageRequest(StreamInput in) throws IOException {
        super(in);
    }
}
