/*
 * Action type of the memory module's stats (node configuration of the memory module) action: its
 * transport name and response type.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionType;

/** Stats (node configuration of the memory module); answered with a {@link MemoryMapResponse}. */
public final class MemoryStatsAction extends ActionType<MemoryMapResponse> {
    public static final String NAME = "cluster:admin/obronor/memory/stats";
    public static final MemoryStatsAction INSTANCE = new MemoryStatsAction();

    private MemoryStatsAction() {
        super(NAME);
    }
}
