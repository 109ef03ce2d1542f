/*
 * Action type of the memory module's model get (the caller's embedding model) action: its transport
 * name and response type.
 */
package io.skylite.memory.transport;

import io.skylite.core.action.ActionType;

/** Model get (the caller's embedding model); answered with a {@link MemoryModelGetResponse}. */
public final class MemoryModelGetAction extends ActionType<MemoryModelGetResponse> {
    public static final String NAME = "cluster:admin/obronor/memory/model/get";
    public static final MemoryModelGetAction INSTANCE = new MemoryModelGetAction();

    private MemoryModelGetAction() {
        super(NAME);
    }
}
