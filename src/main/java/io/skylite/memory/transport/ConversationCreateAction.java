/*
 * Action type: create a conversation in the caller's scope.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionType;

/** Create a conversation in the caller's scope. */
public final class ConversationCreateAction extends ActionType<ConversationWriteResponse> {

    public static final String NAME = "cluster:admin/obronor/memory/conversation/create";
    public static final ConversationCreateAction INSTANCE = new ConversationCreateAction();

    private ConversationCreateAction() {
        super(NAME);
    }
}
