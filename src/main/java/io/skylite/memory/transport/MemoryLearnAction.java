/*
 * Action type of the memory module's learn (start or resume a learn job) action: its transport name
 * and response type.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionType;

/** Learn (start or resume a learn job); answered with a {@link MemoryLearnResponse}. */
public final class MemoryLearnAction extends ActionType<MemoryLearnResponse> {
    public static final String NAME = "cluster:admin/obronor/memory/learn";
    public static final MemoryLearnAction INSTANCE = new MemoryLearnAction();

    private MemoryLearnAction() {
        super(NAME);
    }
}
