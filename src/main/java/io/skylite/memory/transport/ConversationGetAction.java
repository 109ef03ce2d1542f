/*
 * Action type: read one conversation of the caller's scope.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionType;

/** Read one conversation of the caller's scope. */
public final class ConversationGetAction extends ActionType<ConversationResponse> {

    public static final String NAME = "cluster:admin/obronor/memory/conversation/get";
    public static final ConversationGetAction INSTANCE = new ConversationGetAction();

    private ConversationGetAction() {
        super(NAME);
    }
}
