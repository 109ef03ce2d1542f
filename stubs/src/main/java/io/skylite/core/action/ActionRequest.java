/* Stand-in for the host engine's ActionRequest: the base of every transport request. */
package io.skylite.core.action;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.common.io.stream.Writeable;

import java.io.IOException;

/** A transport request. {@link #validate()} runs before the action; a non-null result fails it with 400. */
public abstract class ActionRequest implements Writeable {

    protected ActionRequest() {}

    protected ActionRequest(StreamInput in) throws IOException {}

    /** The request's own checks; null when valid. */
    public ActionRequestValidationException validate() {
        return null;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {}
}
