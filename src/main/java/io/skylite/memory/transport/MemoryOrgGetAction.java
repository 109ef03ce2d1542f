/*
 * Action type of the memory module's org get (one org or all) action: its transport name and
 * response type.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionType;

/** Org get (one org or all); answered with a {@link MemoryOrgGetResponse}. */
public final class MemoryOrgGetAction extends ActionType<MemoryOrgGetResponse> {
    public static final String NAME = "cluster:admin/obronor/memory/org/get";
    public static final MemoryOrgGetAction INSTANCE = new MemoryOrgGetAction();

    private MemoryOrgGetAction() {
        super(NAME);
    }
}
