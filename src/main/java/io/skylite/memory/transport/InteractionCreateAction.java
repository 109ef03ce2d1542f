/*
 * Action type: append a message to a conversation.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionType;

/** Append a message to a conversation. */
public final class InteractionCreateAction extends ActionType<ConversationWriteResponse> {

    public static final String NAME = "cluster:admin/obronor/memory/interaction/create";
    public static final InteractionCreateAction INSTANCE = new InteractionCreateAction();

    private InteractionCreateAction() {
        super(NAME);
    }
}
