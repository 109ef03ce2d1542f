/*
 * Action type of the memory module's forget (delete by ids or scope) action: its transport name and
 * response type.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionType;

/** Forget (delete by ids or scope); answered with a {@link MemoryForgetResponse}. */
public final class MemoryForgetAction extends ActionType<MemoryForgetResponse> {
    public static final String NAME = "cluster:admin/obronor/memory/forget";
    public static final MemoryForgetAction INSTANCE = new MemoryForgetAction();

    private MemoryForgetAction() {
        super(NAME);
    }
}
