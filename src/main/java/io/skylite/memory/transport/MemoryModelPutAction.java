/*
 * Action type of the memory module's model put (the caller's embedding model) action: its transport
 * name and response type.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionType;

/** Model put (the caller's embedding model); answered with a {@link MemoryModelPutResponse}. */
public final class MemoryModelPutAction extends ActionType<MemoryModelPutResponse> {
    public static final String NAME = "cluster:admin/obronor/memory/model/put";
    public static final MemoryModelPutAction INSTANCE = new MemoryModelPutAction();

    private MemoryModelPutAction() {
        super(NAME);
    }
}
