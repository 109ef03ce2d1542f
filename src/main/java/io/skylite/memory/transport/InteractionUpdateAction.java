/*
 * Action type: change a message's response or additional info.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionType;

/** Change a message's response or additional info. */
public final class InteractionUpdateAction extends ActionType<ConversationWriteResponse> {

    public static final String NAME = "cluster:admin/obronor/memory/interaction/update";
    public static final InteractionUpdateAction INSTANCE = new InteractionUpdateAction();

    private InteractionUpdateAction() {
        super(NAME);
    }
}
