/*
 * Action type of the memory module's re-embed (move an org's detached memories into its current
 * model) action: its transport name and response type.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionType;

/** Re-embed (move an org's detached memories into its current model); answered with a {@link MemoryMapResponse}. */
public final class MemoryReembedAction extends ActionType<MemoryMapResponse> {
    public static final String NAME = "cluster:admin/obronor/memory/org/reembed";
    public static final MemoryReembedAction INSTANCE = new MemoryReembedAction();

    private MemoryReembedAction() {
        super(NAME);
    }
}
