/*
 * Action type of the memory module's rollup (summarise aged memories) action: its transport name
 * and response type.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionType;

/** Rollup (summarise aged memories); answered with a {@link MemoryRollupResponse}. */
public final class MemoryRollupAction extends ActionType<MemoryRollupResponse> {
    public static final String NAME = "cluster:admin/obronor/memory/rollup";
    public static final MemoryRollupAction INSTANCE = new MemoryRollupAction();

    private MemoryRollupAction() {
        super(NAME);
    }
}
