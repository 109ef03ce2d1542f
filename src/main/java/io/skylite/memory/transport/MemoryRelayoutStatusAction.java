/*
 * Action type of the memory module's relayout status (progress for an org) action: its transport
 * name and response type.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionType;

/** Relayout status (progress for an org); answered with a {@link MemoryRelayoutResponse}. */
public final class MemoryRelayoutStatusAction extends ActionType<MemoryRelayoutResponse> {
    public static final String NAME = "cluster:admin/obronor/memory/org/relayout/status";
    public static final MemoryRelayoutStatusAction INSTANCE = new MemoryRelayoutStatusAction();

    private MemoryRelayoutStatusAction() {
        super(NAME);
    }
}
