/* Stand-in for the host engine's ActionType: names a transport action and its response type. */
package io.skylite.core.action;

/** A transport action's name; {@code Response} is the type its listener receives. */
public class ActionType<Response extends ActionResponse> {
    private final String name;

    public ActionType(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
