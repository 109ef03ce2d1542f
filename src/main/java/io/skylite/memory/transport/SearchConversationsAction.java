/*
 * Action type: search the conversations of the caller's scope.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionType;

/** Search the conversations of the caller's scope. */
public final class SearchConversationsAction extends ActionType<ConversationListResponse> {

    public static final String NAME = "cluster:admin/obronor/memory/conversation/search";
    public static final SearchConversationsAction INSTANCE = new SearchConversationsAction();

    private SearchConversationsAction() {
        super(NAME);
    }
}
