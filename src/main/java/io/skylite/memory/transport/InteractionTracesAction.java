/*
 * Action type: list the trace messages of one message.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionType;

/** List the trace messages of one message. */
public final class InteractionTracesAction extends ActionType<InteractionListResponse> {

    public static final String NAME = "cluster:admin/obronor/memory/interaction/traces";
    public static final InteractionTracesAction INSTANCE = new InteractionTracesAction();

    private InteractionTracesAction() {
        super(NAME);
    }
}
