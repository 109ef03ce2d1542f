/*
 * Action type of the memory module's relayout (one pass for an org) action: its transport name and
 * response type.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionType;

/** Relayout (one pass for an org); answered with a {@link MemoryRelayoutResponse}. */
public final class MemoryRelayoutAction extends ActionType<MemoryRelayoutResponse> {
    public static final String NAME = "cluster:admin/obronor/memory/org/relayout";
    public static final MemoryRelayoutAction INSTANCE = new MemoryRelayoutAction();

    private MemoryRelayoutAction() {
        super(NAME);
    }
}
