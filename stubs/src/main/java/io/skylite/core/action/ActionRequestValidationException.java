/* Stand-in for the host engine's ActionRequestValidationException: a request's failed checks. */
package io.skylite.core.action;

import java.util.ArrayList;
import java.util.List;

/** Collects the reasons a request is invalid; the node answers it with 400. */
public class ActionRequestValidationException extends IllegalArgumentException {
    private final List<String> errors = new ArrayList<>();

    public ActionRequestValidationException() {
        super("Validation Failed");
    }

    public void addValidationError(String error) {
        errors.add(error);
    }

    @Override
    public String getMessage() {
        return "Validation Failed: " + String.join("; ", errors);
    }

    /** Adds {@code error} to {@code e}, creating it when null. */
    public static ActionRequestValidationException addValidationError(String error, ActionRequestValidationException e) {
        if (e == null) e = new ActionRequestValidationException();
        e.addValidationError(error);
        return e;
    }
}
