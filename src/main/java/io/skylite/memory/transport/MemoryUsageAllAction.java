/*
 * Action type of the memory module's usage per org (one org or all) action: its transport name and
 * response type.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionType;

/** Usage per org (one org or all); answered with a {@link MemoryMapResponse}. */
public final class MemoryUsageAllAction extends ActionType<MemoryMapResponse> {
    public static final String NAME = "cluster:admin/obronor/memory/usage/all";
    public static final MemoryUsageAllAction INSTANCE = new MemoryUsageAllAction();

    private MemoryUsageAllAction() {
        super(NAME);
    }
}
