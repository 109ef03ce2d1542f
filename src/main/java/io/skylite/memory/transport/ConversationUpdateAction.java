/*
 * Action type: rename a conversation or change its additional info.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionType;

/** Rename a conversation or change its additional info. */
public final class ConversationUpdateAction extends ActionType<ConversationWriteResponse> {

    public static final String NAME = "cluster:admin/obronor/memory/conversation/update";
    public static final ConversationUpdateAction INSTANCE = new ConversationUpdateAction();

    private ConversationUpdateAction() {
        super(NAME);
    }
}
