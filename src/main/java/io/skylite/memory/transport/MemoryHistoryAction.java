/*
 * Action type of the memory module's history (working transcript page) action: its transport name
 * and response type.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionType;

/** History (working transcript page); answered with a {@link MemoryHistoryResponse}. */
public final class MemoryHistoryAction extends ActionType<MemoryHistoryResponse> {
    public static final String NAME = "cluster:admin/obronor/memory/history";
    public static final MemoryHistoryAction INSTANCE = new MemoryHistoryAction();

    private MemoryHistoryAction() {
        super(NAME);
    }
}
