/*
 * Action type of the memory module's curate (one curation pass) action: its transport name and
 * response type.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionType;

/** Curate (one curation pass); answered with a {@link MemoryCurateResponse}. */
public final class MemoryCurateAction extends ActionType<MemoryCurateResponse> {
    public static final String NAME = "cluster:admin/obronor/memory/curate";
    public static final MemoryCurateAction INSTANCE = new MemoryCurateAction();

    private MemoryCurateAction() {
        super(NAME);
    }
}
