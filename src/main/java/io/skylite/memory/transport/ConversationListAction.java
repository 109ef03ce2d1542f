/*
 * Action type: list the conversations of the caller's scope.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionType;

/** List the conversations of the caller's scope. */
public final class ConversationListAction extends ActionType<ConversationListResponse> {

    public static final String NAME = "cluster:admin/obronor/memory/conversation/list";
    public static final ConversationListAction INSTANCE = new ConversationListAction();

    private ConversationListAction() {
        super(NAME);
    }
}
