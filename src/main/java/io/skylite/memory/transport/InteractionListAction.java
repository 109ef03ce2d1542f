/*
 * Action type: list the messages of a conversation, traces excluded.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionType;

/** List the messages of a conversation, traces excluded. */
public final class InteractionListAction extends ActionType<InteractionListResponse> {

    public static final String NAME = "cluster:admin/obronor/memory/interaction/list";
    public static final InteractionListAction INSTANCE = new InteractionListAction();

    private InteractionListAction() {
        super(NAME);
    }
}
