/*
 * Action type: delete a conversation and its messages.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionType;

/** Delete a conversation and its messages. */
public final class ConversationDeleteAction extends ActionType<ConversationWriteResponse> {

    public static final String NAME = "cluster:admin/obronor/memory/conversation/delete";
    public static final ConversationDeleteAction INSTANCE = new ConversationDeleteAction();

    private ConversationDeleteAction() {
        super(NAME);
    }
}
