/*
 * Action type of the memory module's remember (write one memory) action: its transport name and
 * response type.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionType;

/** Remember (write one memory); answered with a {@link MemoryWriteResponse}. */
public final class MemoryRememberAction extends ActionType<MemoryWriteResponse> {
    public static final String NAME = "cluster:admin/obronor/memory/remember";
    public static final MemoryRememberAction INSTANCE = new MemoryRememberAction();

    private MemoryRememberAction() {
        super(NAME);
    }
}
