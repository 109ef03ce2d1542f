/*
 * Action type of the memory module's org put (create or update an org binding) action: its
 * transport name and response type.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionType;

/** Org put (create or update an org binding); answered with a {@link MemoryOrgPutResponse}. */
public final class MemoryOrgPutAction extends ActionType<MemoryOrgPutResponse> {
    public static final String NAME = "cluster:admin/obronor/memory/org/put";
    public static final MemoryOrgPutAction INSTANCE = new MemoryOrgPutAction();

    private MemoryOrgPutAction() {
        super(NAME);
    }
}
