/*
 * Action type: search the messages of one conversation.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionType;

/** Search the messages of one conversation. */
public final class SearchMessagesAction extends ActionType<InteractionListResponse> {

    public static final String NAME = "cluster:admin/obronor/memory/interaction/search";
    public static final SearchMessagesAction INSTANCE = new SearchMessagesAction();

    private SearchMessagesAction() {
        super(NAME);
    }
}
