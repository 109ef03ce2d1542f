/* Stand-in for the host engine's ActionResponse: the base of every transport response. */
package io.skylite.core.action;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.common.io.stream.Writeable;

import java.io.IOException;

/** A transport response. */
public abstract class ActionResponse implements Writeable {

    protected ActionResponse() {}

    protected ActionResponse(StreamInput in) throws IOException {}

    @Override
    public void writeTo(StreamOutput out) throws IOException {}
}
