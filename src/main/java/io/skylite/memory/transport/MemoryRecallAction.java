/*
 * Action type of the memory module's recall (hybrid memory search) action: its transport name and
 * response type.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionType;

/** Recall (hybrid memory search); answered with a {@link MemoryRecallResponse}. */
public final class MemoryRecallAction extends ActionType<MemoryRecallResponse> {
    public static final String NAME = "cluster:admin/obronor/memory/recall";
    public static final MemoryRecallAction INSTANCE = new MemoryRecallAction();

    private MemoryRecallAction() {
        super(NAME);
    }
}
