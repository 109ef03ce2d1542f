/*
 * Action type of the memory module's learn cancel (stop a learn job) action: its transport name and
 * response type.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionType;

/** Learn cancel (stop a learn job); answered with a {@link MemoryLearnResponse}. */
public final class MemoryLearnCancelAction extends ActionType<MemoryLearnResponse> {
    public static final String NAME = "cluster:admin/obronor/memory/learn/cancel";
    public static final MemoryLearnCancelAction INSTANCE = new MemoryLearnCancelAction();

    private MemoryLearnCancelAction() {
        super(NAME);
    }
}
