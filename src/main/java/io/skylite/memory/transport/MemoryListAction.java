/*
 * Action type of the memory module's list (long-term memory page) action: its transport name and
 * response type.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionType;

/** List (long-term memory page); answered with a {@link MemoryListResponse}. */
public final class MemoryListAction extends ActionType<MemoryListResponse> {
    public static final String NAME = "cluster:admin/obronor/memory/list";
    public static final MemoryListAction INSTANCE = new MemoryListAction();

    private MemoryListAction() {
        super(NAME);
    }
}
