/*
 * Action type of the memory module's usage (instance totals) action: its transport name and
 * response type.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionType;

/** Usage (instance totals); answered with a {@link MemoryMapResponse}. */
public final class MemoryUsageAction extends ActionType<MemoryMapResponse> {
    public static final String NAME = "cluster:admin/obronor/memory/usage";
    public static final MemoryUsageAction INSTANCE = new MemoryUsageAction();

    private MemoryUsageAction() {
        super(NAME);
    }
}
