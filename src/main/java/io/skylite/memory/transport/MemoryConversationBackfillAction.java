/*
 * Action type of the memory module's conversation backfill (legacy rows into per-org indices)
 * action: its transport name and response type.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionType;

/** Conversation backfill (legacy rows into per-org indices); answered with a {@link MemoryMapResponse}. */
public final class MemoryConversationBackfillAction extends ActionType<MemoryMapResponse> {
    public static final String NAME = "cluster:admin/obronor/memory/conversations/backfill";
    public static final MemoryConversationBackfillAction INSTANCE = new MemoryConversationBackfillAction();

    private MemoryConversationBackfillAction() {
        super(NAME);
    }
}
