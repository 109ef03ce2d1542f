/*
 * Action type of the memory module's learn status (read a learn job) action: its transport name and
 * response type.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionType;

/** Learn status (read a learn job); answered with a {@link MemoryLearnResponse}. */
public final class MemoryLearnStatusAction extends ActionType<MemoryLearnResponse> {
    public static final String NAME = "cluster:admin/obronor/memory/learn/status";
    public static final MemoryLearnStatusAction INSTANCE = new MemoryLearnStatusAction();

    private MemoryLearnStatusAction() {
        super(NAME);
    }
}
