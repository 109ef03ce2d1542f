/* Stand-in for the host engine's TransportAction: runs one action in process (validate, then doExecute). */
package io.skylite.core.action.support;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionRequestValidationException;
import io.skylite.core.action.ActionResponse;
import io.skylite.core.tasks.Task;

/** An action the node client dispatches to by its {@link io.skylite.core.action.ActionType}. */
public abstract class TransportAction<Request extends ActionRequest, Response extends ActionResponse> {
    /** The client dispatches by {@link io.skylite.core.action.ActionType}, so the name is not kept. */
    protected TransportAction(String actionName) {}

    /** Validates the request, then runs {@link #doExecute}; a validation error or a thrown RuntimeException fails the listener. */
    public final void execute(Task task, Request request, ActionListener<Response> listener) {
        ActionRequestValidationException invalid = request.validate();
        if (invalid != null) {
            listener.onFailure(invalid);
            return;
        }
        try {
            doExecute(task, request, listener);
        } catch (RuntimeException e) {
            listener.onFailure(e);
        }
    }

    protected abstract void doExecute(Task task, Request request, ActionListener<Response> listener);
}
